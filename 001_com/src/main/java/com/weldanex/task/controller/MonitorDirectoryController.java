/*
 * REST endpoints that store monitored-directory records in the database and drive a
 * DirectoryWatchManager to start, stop and report watching for each record id. Create and update
 * set the timestamps and fill a missing display name from the path. List, page and detail reads
 * attach business-line names through one batched lookup. Start and stop pair a saved enabled flag
 * with the live watcher: start saves enabled=true and then starts the watch, while stop halts the
 * watcher first and then saves enabled=false if the record still exists. Update restarts a watch
 * that is already running once the row is saved.
 */
package com.weldanex.task.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.common.result.Result;
import com.weldanex.task.convert.entity.BusinessLineEntity;
import com.weldanex.task.convert.entity.MonitorDirectoryEntity;
import com.weldanex.task.convert.mapper.MonitorDirectoryMapper;
import com.weldanex.task.convert.service.IBusinessLineService;
import com.weldanex.task.monitor.DirectoryWatchManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 目录监控管理：CRUD 及监控启动/停止/状态查询。
 */
@Slf4j
@RestController
@RequestMapping("/monitor/directory")
@AllArgsConstructor
@Tag(name = "目录监控管理", description = "监控目录管理CRUD及监控操作接口")
public class MonitorDirectoryController {

    private final MonitorDirectoryMapper monitorDirectoryMapper;
    private final DirectoryWatchManager directoryWatchManager;
    private final IBusinessLineService businessLineService;

    @PostMapping
    @Operation(summary = "创建监控目录记录")
    public Result<MonitorDirectoryEntity> create(@RequestBody MonitorDirectoryEntity entity) {
        // Timestamps are always set by the server and overwrite any value in the body. Enabled
        // defaults to true and status to STATUS_NORMAL only when the body leaves them null.
        entity.setCreateTime(LocalDateTime.now());
        entity.setUpdateTime(LocalDateTime.now());
        if (entity.getEnabled() == null) {
            entity.setEnabled(true);
        }
        if (entity.getStatus() == null) {
            entity.setStatus(MonitorDirectoryEntity.STATUS_NORMAL);
        }
        // Runs before the insert so that the stored row carries the derived name.
        normalizeDirectoryName(entity);
        monitorDirectoryMapper.insert(entity);
        return Result.success(entity);
    }

    @PutMapping("/{id}")
    @Operation(summary = "更新监控目录记录")
    public Result<MonitorDirectoryEntity> update(@PathVariable("id") Long id, @RequestBody MonitorDirectoryEntity entity) {
        MonitorDirectoryEntity existing = monitorDirectoryMapper.selectById(id);
        if (existing == null) {
            return Result.fail("监控目录管理记录不存在");
        }
        // The id from the path overrides any id in the body, so the update targets the row checked
        // just above.
        entity.setId(id);
        entity.setUpdateTime(LocalDateTime.now());
        // A blank name is re-derived from the path on an update that carries a path, not only on create.
        if (StringUtils.isNotBlank(entity.getDirectoryPath())) {
            normalizeDirectoryName(entity);
        }
        monitorDirectoryMapper.updateById(entity);
        // 如果该目录正在监听，刷新监听
        if (directoryWatchManager.isWatching(id)) {
            directoryWatchManager.restartWatch(id);
        }
        return Result.success(entity);
    }

    @DeleteMapping("/{id}")
    @Operation(summary = "删除监控目录记录")
    public Result<Void> delete(@PathVariable("id") Long id) {
        // The watcher is stopped before the row is deleted. Neither step checks whether the id
        // exists, so the response is success either way.
        directoryWatchManager.stopWatch(id);
        monitorDirectoryMapper.deleteById(id);
        return Result.success();
    }

    @GetMapping("/list")
    @Operation(summary = "监控目录列表（directoryName 模糊；busLineId、enabled 精确；均可选）")
    public Result<List<MonitorDirectoryEntity>> list(
            @RequestParam(value = "directoryName", required = false) String directoryName,
            @RequestParam(value = "busLineId", required = false) Long busLineId,
            @RequestParam(value = "enabled", required = false) Boolean enabled) {
        LambdaQueryWrapper<MonitorDirectoryEntity> w = Wrappers.lambdaQuery(MonitorDirectoryEntity.class);
        if (StringUtils.isNotBlank(directoryName)) {
            w.like(MonitorDirectoryEntity::getDirectoryName, directoryName.trim());
        }
        if (busLineId != null) {
            w.eq(MonitorDirectoryEntity::getBusinessLineId, busLineId);
        }
        if (enabled != null) {
            w.eq(MonitorDirectoryEntity::getEnabled, enabled);
        }
        // Newest records come first. The same filters and order are repeated in page().
        w.orderByDesc(MonitorDirectoryEntity::getCreateTime);
        List<MonitorDirectoryEntity> records = monitorDirectoryMapper.selectList(w);
        fillBusLineNames(records);
        return Result.success(records);
    }

    @GetMapping("/page")
    @Operation(summary = "监控目录分页（directoryName 模糊；busLineId 精确；page、pageSize）")
    public Result<Map<String, Object>> page(
            @RequestParam(value = "directoryName", required = false) String directoryName,
            @RequestParam(value = "busLineId", required = false) String busLineIdStr,
            @RequestParam(value = "enabled", required = false) Boolean enabled,
            @RequestParam(value = "page", defaultValue = "1") long page,
            @RequestParam(value = "pageSize", defaultValue = "10") long pageSize) {
        // Out-of-range paging is corrected rather than rejected: page=0 becomes 1, pageSize=0
        // becomes 10, and pageSize=500 is capped to 200.
        long current = page < 1 ? 1 : page;
        long size = pageSize < 1 ? 10 : Math.min(pageSize, 200);
        Long busLineId = null;
        // busLineId arrives as text and is parsed here. " 12 " is trimmed to 12, while "abc"
        // returns a 400 result from this method.
        if (StringUtils.isNotBlank(busLineIdStr)) {
            try {
                busLineId = Long.parseLong(busLineIdStr.trim());
            } catch (NumberFormatException e) {
                return Result.fail(400, "busLineId 格式无效");
            }
        }
        LambdaQueryWrapper<MonitorDirectoryEntity> w = Wrappers.lambdaQuery(MonitorDirectoryEntity.class);
        if (StringUtils.isNotBlank(directoryName)) {
            w.like(MonitorDirectoryEntity::getDirectoryName, directoryName.trim());
        }
        if (busLineId != null) {
            w.eq(MonitorDirectoryEntity::getBusinessLineId, busLineId);
        }
        if (enabled != null) {
            w.eq(MonitorDirectoryEntity::getEnabled, enabled);
        }
        w.orderByDesc(MonitorDirectoryEntity::getCreateTime);
        Page<MonitorDirectoryEntity> mpPage = new Page<>(current, size);
        Page<MonitorDirectoryEntity> result = monitorDirectoryMapper.selectPage(mpPage, w);
        fillBusLineNames(result.getRecords());
        // Only these five paging fields are exposed to the client, under fixed keys.
        Map<String, Object> data = new HashMap<>(8);
        data.put("total", result.getTotal());
        data.put("pages", result.getPages());
        data.put("current", result.getCurrent());
        data.put("size", result.getSize());
        data.put("records", result.getRecords());
        return Result.success(data);
    }

    @GetMapping("/{id}")
    @Operation(summary = "查询监控目录记录详情")
    public Result<MonitorDirectoryEntity> getById(@PathVariable("id") Long id) {
        MonitorDirectoryEntity entity = monitorDirectoryMapper.selectById(id);
        if (entity == null) {
            return Result.fail("监控目录管理记录不存在");
        }
        fillBusLineNames(List.of(entity));
        return Result.success(entity);
    }

    /**
     * 未填写 {@code directoryName} 时，用路径的最后一级目录名填充。
     */
    private static void normalizeDirectoryName(final MonitorDirectoryEntity entity) {
        // Examples after backslashes become slashes and the path is trimmed: "C:\\data\\in" gives
        // "in", "/a/b " gives "b", and "C:\\data\\in\\" ends in a slash, so the whole normalized
        // path "C:/data/in/" becomes the name. A blank path stores an empty name. A name the
        // caller already gave is never replaced.
        if (entity == null) {
            return;
        }
        if (StringUtils.isNotBlank(entity.getDirectoryName())) {
            return;
        }
        final String path = entity.getDirectoryPath();
        if (StringUtils.isBlank(path)) {
            entity.setDirectoryName("");
            return;
        }
        String p = path.replace('\\', '/').trim();
        final int slash = p.lastIndexOf('/');
        final String leaf = slash >= 0 && slash < p.length() - 1
                ? p.substring(slash + 1)
                : p;
        entity.setDirectoryName(StringUtils.isNotBlank(leaf) ? leaf : p);
    }

    /**
     * 批量解析 {@link MonitorDirectoryEntity#getBusinessLineId()}，写入 {@link MonitorDirectoryEntity#getBusLineName()}。
     */
    private void fillBusLineNames(final List<MonitorDirectoryEntity> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        // Distinct non-null ids let one IN query serve every record, whether the request covers a
        // single detail or a whole page.
        final Set<Long> ids = records.stream()
                .map(MonitorDirectoryEntity::getBusinessLineId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (ids.isEmpty()) {
            return;
        }
        final List<BusinessLineEntity> lines = businessLineService.list(Wrappers.lambdaQuery(BusinessLineEntity.class)
                .in(BusinessLineEntity::getId, ids));
        // Lines with a null id are dropped. If an id appears twice, the first name is kept, so
        // toMap never throws on duplicates.
        final Map<Long, String> idToName = lines.stream()
                .filter(l -> l.getId() != null)
                .collect(Collectors.toMap(BusinessLineEntity::getId, BusinessLineEntity::getName, (a, b) -> a));
        // A record whose business line is not found gets a null name. A record with no
        // businessLineId keeps whatever busLineName it already held.
        for (MonitorDirectoryEntity e : records) {
            if (e.getBusinessLineId() != null) {
                e.setBusLineName(idToName.get(e.getBusinessLineId()));
            }
        }
    }

    @PostMapping("/{id}/start")
    @Operation(summary = "启动目录监控")
    public Result<Void> startWatch(@PathVariable("id") Long id) {
        log.info("[目录监控控制] 收到启动监控请求: id={}", id);
        MonitorDirectoryEntity entity = monitorDirectoryMapper.selectById(id);
        if (entity == null) {
            log.warn("[目录监控控制] 启动监控失败，记录不存在: id={}", id);
            return Result.fail("监控目录管理记录不存在");
        }
        // 将 enabled 持久化为 true
        entity.enable();
        entity.setUpdateTime(LocalDateTime.now());
        monitorDirectoryMapper.updateById(entity);
        log.info("[目录监控控制] 已持久化启用状态，开始启动监控: id={}, path={}",
                id, entity.getDirectoryPath());

        directoryWatchManager.startWatch(id);
        log.info("[目录监控控制] 启动监控请求完成: id={}", id);
        return Result.success();
    }

    @PostMapping("/{id}/stop")
    @Operation(summary = "停止目录监控")
    public Result<Void> stopWatch(@PathVariable("id") Long id) {
        log.info("[目录监控控制] 收到停止监控请求: id={}", id);
        // The watcher is stopped before the lookup, so a listener is halted even when its record
        // is already gone.
        directoryWatchManager.stopWatch(id);
        // 将 enabled 持久化为 false
        MonitorDirectoryEntity entity = monitorDirectoryMapper.selectById(id);
        if (entity != null) {
            entity.disable();
            entity.setUpdateTime(LocalDateTime.now());
            monitorDirectoryMapper.updateById(entity);
            log.info("[目录监控控制] 已持久化禁用状态: id={}", id);
        } else {
            log.warn("[目录监控控制] 停止监控时未找到记录，仅停止监听器: id={}", id);
        }
        log.info("[目录监控控制] 停止监控请求完成: id={}", id);
        return Result.success();
    }

    @GetMapping("/{id}/status")
    @Operation(summary = "查询目录监控状态")
    public Result<Boolean> getWatchStatus(@PathVariable("id") Long id) {
        // Reports only the manager's live state. This can differ from the saved enabled column,
        // for example after update() on a record that was not being watched.
        return Result.success(directoryWatchManager.isWatching(id));
    }
}
