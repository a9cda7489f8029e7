/*
 * Deprecated REST endpoints for creating, reading, updating and deleting register index mapping
 * records through IRegisterIndexMappingService, plus list and paged queries filtered by data
 * collection id, business line id and name. On add, and on update when data is supplied, the same
 * JSON is written to both regIndexJson and bindRegIndexJson. The bind endpoint later overwrites
 * only bindRegIndexJson, so the two can drift apart. Updates load the stored row, copy the
 * non-null DTO fields onto it and save the whole entity.
 */
package com.weldanex.task.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.Result;
import com.weldanex.task.convert.dto.RegisterIndexMappingDTO;
import com.weldanex.task.convert.entity.RegisterIndexMappingEntity;
import com.weldanex.task.convert.service.IRegisterIndexMappingService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 挂号索引映射控制器
 * 提供数据集到med-index的索引映射配置管理
 * Deprecated
 *
 */
@Slf4j
@RestController
@RequestMapping("/config/register-index-mapping")
@AllArgsConstructor
@Tag(name = "挂号索引映射", description = "数据集到med-index的索引映射配置管理")
@Deprecated
public class RegisterIndexMappingController {

    private final IRegisterIndexMappingService registerIndexMappingService;

    /**
     * 创建挂号索引映射
     *
     * @param dto 请求参数
     * @return 创建结果
     */
    @PostMapping("/add")
    @Operation(summary = "创建挂号索引映射")
    public Result<Void> add(@RequestBody RegisterIndexMappingDTO dto) {
        // Each call builds a new entity without checking for an existing mapping, so repeated
        // calls create separate rows. State always starts at 1, and both dates are set to now.
        RegisterIndexMappingEntity entity = new RegisterIndexMappingEntity();
        entity.setDataCollectionId(dto.getDataCollectionId());
        // Both JSON columns start out identical. A later bind call is what makes bindRegIndexJson
        // differ.
        entity.setRegIndexJson(dto.getData());
        entity.setBindRegIndexJson(dto.getData());
        entity.setName(dto.getName());
        entity.setState(1);
        entity.setCreateDate(LocalDateTime.now());
        entity.setUpdateDate(LocalDateTime.now());

        registerIndexMappingService.save(entity);
        return Result.success();
    }

    /**
     * 删除挂号索引映射
     *
     * @param id 映射ID
     * @return 删除结果
     */
    @GetMapping("/del/{id}")
    @Operation(summary = "删除挂号索引映射")
    public Result<Boolean> delete(@PathVariable("id") Long id) {
        // Deletion is exposed over GET. The service's boolean is wrapped in a success result, so a
        // missing id gives success with false rather than a failure.
        boolean result = registerIndexMappingService.removeById(id);
        return Result.success(result);
    }

    /**
     * 更新挂号索引映射
     *
     * @param dto 请求参数（需包含id）
     * @return 更新结果
     */
    @PostMapping("/update")
    @Operation(summary = "更新挂号索引映射")
    public Result<Boolean> update(@RequestBody RegisterIndexMappingDTO dto) {
        RegisterIndexMappingEntity entity = registerIndexMappingService.getById(dto.getId());
        if (entity == null) {
            return Result.fail("挂号索引映射不存在");
        }

        // A null field means "keep the stored value". An empty string is not null, so it does
        // overwrite the field.
        if (dto.getName() != null) {
            entity.setName(dto.getName());
        }
        // Sending new data also resets bindRegIndexJson to that data, which discards any JSON set
        // earlier through the bind endpoint.
        if (dto.getData() != null) {
            entity.setRegIndexJson(dto.getData());
            entity.setBindRegIndexJson(dto.getData());
        }
        if (dto.getDataCollectionId() != null) {
            entity.setDataCollectionId(dto.getDataCollectionId());
        }
        entity.setUpdateDate(LocalDateTime.now());

        // The loaded entity is saved as a whole, after its update date has been refreshed just
        // above.
        boolean result = registerIndexMappingService.updateById(entity);
        return Result.success(result);
    }

    /**
     * 查询详情
     *
     * @param id 映射ID
     * @return 映射记录
     */
    @GetMapping("/detail/{id}")
    @Operation(summary = "查询挂号索引映射详情")
    public Result<RegisterIndexMappingEntity> detail(@PathVariable("id") Long id) {
        RegisterIndexMappingEntity entity = registerIndexMappingService.getById(id);
        if (entity == null) {
            return Result.fail("挂号索引映射不存在");
        }
        return Result.success(entity);
    }

    /**
     * 按数据集ID查询映射列表
     *
     * @param dataCollectionId 数据采集ID
     * @param businessLineId   业务线ID
     * @return 映射列表
     */
    @GetMapping("/list")
    @Operation(summary = "按数据集ID查询挂号索引映射列表")
    public Result<List<RegisterIndexMappingEntity>> listByDataCollectionId(
            @RequestParam(value = "dataCollectionId", required = false) Long dataCollectionId,
            @RequestParam(value = "businessLineId", required = false) Long businessLineId) {
        // With neither filter present, every mapping is returned, newest first.
        LambdaQueryWrapper<RegisterIndexMappingEntity> query = new LambdaQueryWrapper<>();

        if (dataCollectionId != null) {
            query.eq(RegisterIndexMappingEntity::getDataCollectionId, dataCollectionId);
        }
        if (businessLineId != null) {
            query.eq(RegisterIndexMappingEntity::getBusinessLineId, businessLineId);
        }

        query.orderByDesc(RegisterIndexMappingEntity::getCreateDate);
        List<RegisterIndexMappingEntity> list = registerIndexMappingService.list(query);
        return Result.success(list);
    }

    /**
     * 分页查询挂号索引映射
     *
     * @param dataCollectionId 数据采集ID（可选，精确匹配）
     * @param businessLineId   业务线ID（可选，精确匹配）
     * @param name             映射名称（可选，模糊匹配）
     * @param pageNum          页码（从1开始）
     * @param pageSize         页大小
     * @return 分页结果
     */
    @GetMapping("/page")
    @Operation(summary = "分页查询挂号索引映射")
    public Result<PageResult<RegisterIndexMappingEntity>> page(
            @RequestParam(value = "dataCollectionId", required = false) Long dataCollectionId,
            @RequestParam(value = "businessLineId", required = false) Long businessLineId,
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "page", defaultValue = "1") int pageNum,
            @RequestParam(value = "pageSize", defaultValue = "10") int pageSize) {
        LambdaQueryWrapper<RegisterIndexMappingEntity> query = new LambdaQueryWrapper<>();

        if (dataCollectionId != null) {
            query.eq(RegisterIndexMappingEntity::getDataCollectionId, dataCollectionId);
        }
        if (businessLineId != null) {
            query.eq(RegisterIndexMappingEntity::getBusinessLineId, businessLineId);
        }
        // A name that is blank after trimming adds no filter. Any other name is trimmed and
        // matched as a substring.
        if (name != null && !name.trim().isEmpty()) {
            query.like(RegisterIndexMappingEntity::getName, name.trim());
        }

        query.orderByDesc(RegisterIndexMappingEntity::getCreateDate);

        // pageNum and pageSize go to Page unchanged, with no lower or upper bound applied here.
        // Both arrive as ints, so the (int) casts when building PageResult lose nothing.
        Page<RegisterIndexMappingEntity> mpPage = new Page<>(pageNum, pageSize);
        mpPage = registerIndexMappingService.page(mpPage, query);

        // 组装分页响应
        PageResult<RegisterIndexMappingEntity> response = PageResult.of(
                mpPage.getTotal(),
                (int) mpPage.getCurrent(),
                (int) mpPage.getSize(),
                mpPage.getRecords()
        );

        return Result.success(response);
    }

    /**
     * 绑定挂号索引映射JSON
     * 用于更新绑定后的索引JSON，供定时任务在数据转换时使用
     *
     * @param id               映射ID
     * @param bindRegIndexJson 绑定后的索引JSON
     * @return 更新结果
     */
    @PostMapping("/bind/{id}")
    @Operation(summary = "绑定挂号索引映射JSON", description = "更新绑定后的索引JSON，用于定时任务调度时数据转换")
    public Result<Boolean> bindIndexJson(
            @PathVariable("id") Long id,
            @RequestBody String bindRegIndexJson) {
        // The request body is taken as a raw string and stored unchanged, with no JSON parsing.
        // Only bindRegIndexJson and the update date change, while regIndexJson keeps its earlier
        // value.
        RegisterIndexMappingEntity entity = registerIndexMappingService.getById(id);
        if (entity == null) {
            return Result.fail("挂号索引映射不存在");
        }

        entity.setBindRegIndexJson(bindRegIndexJson);
        entity.setUpdateDate(LocalDateTime.now());

        boolean result = registerIndexMappingService.updateById(entity);
        return Result.success(result);
    }
}
