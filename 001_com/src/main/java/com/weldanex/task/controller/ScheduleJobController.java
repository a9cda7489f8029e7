/*
 * Exposes REST endpoints under /schedule/job that keep schedule-job rows in the database and their
 * Quartz triggers in step. Create and update both pass the request entity through storage
 * normalization before anything is written. That step fixes storageMode, viewName and tableName
 * and checks the linked model. Before it, create fills the template and dataset from the
 * business-line resolver, and update merges missing fields from the stored row. After each write,
 * Quartz is told to schedule, unschedule, pause or resume the job to match its status; Quartz
 * failures are only logged, so the database change stands. The list and page queries share one
 * filter builder, and the field-bind endpoints hand off to the storage service for VIEW-mode jobs.
 */
package com.weldanex.task.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.Result;
import com.weldanex.task.convert.entity.DataCollectionEntity;
import com.weldanex.task.convert.entity.ScheduleJobEntity;
import com.weldanex.task.convert.entity.ScheduleJobFieldBindEntity;
import com.weldanex.task.convert.mapper.DataCollectionMapper;
import com.weldanex.task.convert.mapper.ScheduleJobMapper;
import com.weldanex.task.convert.service.IScheduleJobStorageService;
import com.weldanex.task.schedule.JobConfigResolver;
import com.weldanex.task.schedule.JobResolveVO;
import com.weldanex.task.schedule.QuartzScheduleService;
import com.weldanex.task.schedule.ScheduleTaskManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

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
 * 定时任务管理控制器
 */
@Slf4j
@RestController
@RequestMapping("/schedule/job")
@Tag(name = "定时任务", description = "定时任务管理相关CRUD及Quartz定时任务操作")
@AllArgsConstructor
public class ScheduleJobController {

    /**
     * Read and written by every endpoint; the database row is the source of the status that drives
     * Quartz.
     */
    private final ScheduleJobMapper scheduleJobMapper;

    /**
     * Used only by execute, to run a job directly when the Quartz trigger call throws.
     */
    private final ScheduleTaskManager scheduleTaskManager;

    /**
     * Every call to it is wrapped in try/catch, so a scheduler error never turns a successful
     * database write into a failed response.
     */
    private final QuartzScheduleService quartzScheduleService;

    /** 按业务线自动解析模板/数据集(简化创建) */
    private final JobConfigResolver jobConfigResolver;

    /** 数据集(模型)Mapper, 用于存储策略关联的模型有效性校验 */
    private final DataCollectionMapper dataCollectionMapper;

    /** 任务级存储策略服务(字段映射 CRUD) */
    private final IScheduleJobStorageService scheduleJobStorageService;

    /** 合法标识符(模型派生表名)正则：小写字母或下划线开头，后续小写字母/数字/下划线，最长128 */
    private static final Pattern LEGAL_IDENTIFIER = Pattern.compile("^[a-z_][a-z0-9_]{0,127}$");

    // ==================== 新增 ====================

    @PostMapping
    @Operation(summary = "创建定时任务",
            description = "简化参数：仅 businessLineId(业务线ID)+cron 必填，dataSetId/templateId 可按业务线绑定自动解析填充（也可显式覆盖）。返回含 jobId 的任务实体。")
    public Result<ScheduleJobEntity> create(@RequestBody ScheduleJobEntity entity) {
        // 创建必须携带 register_index_id（接口层返回 400）
        if (entity.getRegisterIndexId() == null) {
            // The check runs before any resolution or defaulting, so a request without a business
            // line is rejected without touching the resolver or the database.
            return Result.fail(400, "缺少业务线ID：请求体请传 businessLineId 或 busLineId（对应库字段 register_index_id）");
        }

        // 按业务线自动解析 template/dataset（仅当未显式提供时填充，显式值不覆盖；不自动取 datasourceId）
        if (entity.getTemplateId() == null || entity.getDataSetId() == null) {
            // The resolver is consulted only when at least one of the two ids is missing, and only
            // the missing ones are taken from its result; an explicit templateId survives even if
            // the resolver would pick another.
            JobResolveVO resolved = jobConfigResolver.resolve(entity);
            if (entity.getTemplateId() == null) {
                entity.setTemplateId(resolved.getTemplateId());
            }
            if (entity.getDataSetId() == null) {
                entity.setDataSetId(resolved.getDataSetId());
            }
            log.info("[定时任务] 创建时按业务线绑定自动解析: businessLineId={}, resolvedTemplateId={}, "
                            + "resolvedDataSetId={}, warnings={}",
                    entity.getRegisterIndexId(), entity.getTemplateId(), entity.getDataSetId(),
                    resolved.getWarnings());
        }

        // Status, processType and beanName defaults are applied before storage normalization,
        // because that step reads processType to detect the html fast path.
        entity.setCreateTime(LocalDateTime.now());
        if (entity.getStatus() == null) {
            entity.setStatus(0); // 默认禁用
        }
        // 处理方式默认 generate
        if (entity.getProcessType() == null) {
            entity.setProcessType("generate");
        }
        // bean_name 默认兜底为 scheduleTaskManager
        if (StringUtils.isBlank(entity.getBeanName())) {
            entity.setBeanName("scheduleTaskManager");
        }
        // 存储策略规范化 + 校验(与有效化结合): 规范化 storageMode / 物理表名 / viewName, 绑定真实性校验
        String storageError = normalizeAndValidateStorage(entity);
        if (storageError != null) {
            return Result.fail(400, storageError);
        }
        scheduleJobMapper.insert(entity);

        // Quartz 调度: DB 持久化后若为启用状态, 注册定时触发(与 status 联动)
        if (entity.getStatus() != null && entity.getStatus() == 1) {
            try {
                quartzScheduleService.scheduleJob(entity);
            } catch (Exception e) {
                log.error("[定时任务] 注册Quartz定时任务失败: jobId={}", entity.getJobId(), e);
            }
        }
        return Result.success(entity);
    }

    /**
     * 解析定时任务配置链(预览)
     *
     * <p>按业务线ID解析: 模板 -> 模型 -> 存储策略(TABLE/VIEW + 数据源 + 表/视图 + 字段映射) + 告警。
     * 用于在创建任务前预览 "按业务线绑定实际将使用的模板/模型/存储/告警策略"。
     *
     * @param busLineId 业务线ID(register_index_id)
     * @param jobId 可选, 已存在定时任务ID: 传入则按该任务解析(存储策略取任务配置:
     *              storageMode/datasourceId/viewName/fieldBinds)
     */
    @GetMapping("/resolve")
    @Operation(summary = "解析定时任务配置链（预览）",
            description = "按业务线ID解析 模板+模型+存储策略(TABLE/VIEW+数据源+表/视图+字段映射)+告警。"
                    + "用于创建任务前预览实际将使用的配置。可选传 jobId：按已存在任务解析，"
                    + "存储策略(storageMode/datasourceId/viewName/fieldBinds)取任务配置。")
    public Result<JobResolveVO> resolve(@RequestParam("busLineId") Long busLineId,
                                        @RequestParam(value = "jobId", required = false) Long jobId) {
        // When jobId is given, busLineId is still required by the binding but ignored; the stored
        // job is resolved instead, so its own storage settings are used.
        if (jobId != null) {
            ScheduleJobEntity job = scheduleJobMapper.selectById(jobId);
            if (job == null) {
                return Result.fail(400, "定时任务不存在: " + jobId);
            }
            return Result.success(jobConfigResolver.resolve(job));
        }
        return Result.success(jobConfigResolver.resolve(busLineId));
    }

    // ==================== 字段映射维护(任务级) ====================

    /**
     * 保存任务级字段映射(整体覆盖): 视图列 <-> 模型字段
     *
     * <p>VIEW 存储模式下维护 视图列<->模型字段 映射。传空数组 = 清空。
     *
     * @param jobId 任务ID
     * @param binds 映射数组, 元素含 fieldId(模型字段ID,必填)/dsColName/dsColType/sqlWhere
     */
    @PostMapping("/{jobId}/field-bind")
    @Operation(summary = "保存任务级字段映射(整体覆盖)",
            description = "VIEW 存储模式下维护 视图列<->模型字段 映射；body 为映射数组，元素含 "
                    + "fieldId(必填)/dsColName/dsColType/sqlWhere；空数组=清空")
    public Result<List<ScheduleJobFieldBindEntity>> saveFieldBind(@PathVariable("jobId") Long jobId,
                                                                  @RequestBody List<ScheduleJobFieldBindEntity> binds) {
        // Checks run in order: the job exists, it uses VIEW storage, and it has a dataSetId,
        // because the service needs that model id to check the bound fields.
        ScheduleJobEntity job = scheduleJobMapper.selectById(jobId);
        if (job == null) {
            return Result.fail(400, "定时任务不存在: " + jobId);
        }
        if (!job.isViewStorage()) {
            return Result.fail(400, "仅 VIEW 存储模式需要字段映射, 当前 storageMode=" + job.getStorageMode());
        }
        if (job.getDataSetId() == null) {
            return Result.fail(400, "任务未关联模型(dataSetId), 无法保存字段映射");
        }
        try {
            // An IllegalArgumentException from the service is turned into a 400 with its message;
            // any other exception is not caught here.
            scheduleJobStorageService.saveFieldBinds(jobId, job.getDataSetId(), binds);
        } catch (IllegalArgumentException e) {
            return Result.fail(400, e.getMessage());
        }
        // Re-reads the bindings after saving, so the response shows the stored state rather than
        // echoing the request body.
        return Result.success(scheduleJobStorageService.listFieldBinds(jobId));
    }

    /**
     * 查询任务级字段映射
     *
     * <p>返回该任务的 视图列<->模型字段 映射列表(VIEW 存储模式)。
     *
     * @param jobId 任务ID
     */
    @GetMapping("/{jobId}/field-bind")
    @Operation(summary = "查询任务级字段映射",
            description = "返回该任务的 视图列<->模型字段 映射列表(VIEW 存储模式)")
    public Result<List<ScheduleJobFieldBindEntity>> listFieldBind(@PathVariable("jobId") Long jobId) {
        // Does not check that the job exists or uses VIEW storage; an unknown id simply returns
        // whatever the service lists for it.
        return Result.success(scheduleJobStorageService.listFieldBinds(jobId));
    }

    /**
     * PUT 更新语义: processType/storageMode 等存储字段为 null 时保留原值, 显式提供的新值正常生效。
     */
    private void mergeStorageFieldsFromExisting(ScheduleJobEntity entity, ScheduleJobEntity existing) {
        // Only these seven fields fall back to the stored row, and only when the request leaves
        // them null. Any other field left null in the body stays null on the entity passed to
        // updateById.
        if (entity.getProcessType() == null) {
            entity.setProcessType(existing.getProcessType());
        }
        if (entity.getStorageMode() == null) {
            entity.setStorageMode(existing.getStorageMode());
        }
        if (entity.getDatasourceId() == null) {
            entity.setDatasourceId(existing.getDatasourceId());
        }
        if (entity.getAutoCreateTable() == null) {
            entity.setAutoCreateTable(existing.getAutoCreateTable());
        }
        // PUT 不带 dataSetId/templateId 时保留原绑定
        if (entity.getDataSetId() == null) {
            entity.setDataSetId(existing.getDataSetId());
        }
        if (entity.getTemplateId() == null) {
            entity.setTemplateId(existing.getTemplateId());
        }
        // PUT 不带 viewName 时保留原视图名
        if (entity.getViewName() == null) {
            entity.setViewName(existing.getViewName());
        }
    }

    /**
     * 规范化并校验任务存储策略(与有效化结合) + 视图名/模型绑定真实性校验
     *
     * <p>返回错误信息或 null(合法):
     * <ul>
     *   <li>html 任务未指定 datasourceId: 视为 HTTP 快路径任务, 跳过后续校验</li>
     *   <li>VIEW 模式: datasourceId 可空；viewName 必填, 规范化为小写并校验标识符；
     *       dataSetId 必须关联有效模型；tableName 置空</li>
     *   <li>TABLE 模式: datasourceId 必填；dataSetId 必须关联有效模型；tableName 由模型名规范化派生(无自由输入)，
     *       模型名非法返回错误; viewName 置空</li>
     * </ul>
     */
    private String normalizeAndValidateStorage(ScheduleJobEntity entity) {
        // tableName is always cleared first, so a client can never set it directly. It is filled
        // again only on the TABLE path, and html fast-path jobs end up with none.
        entity.setTableName(null);

        if (StringUtils.isBlank(entity.getStorageMode())) {
            entity.setStorageMode("TABLE");
        } else {
            // Example: " view " becomes "VIEW", while "file" becomes "FILE", fails both checks, is
            // logged and falls back to "TABLE".
            entity.setStorageMode(entity.getStorageMode().trim().toUpperCase(Locale.ROOT));
            if (!"TABLE".equals(entity.getStorageMode()) && !"VIEW".equals(entity.getStorageMode())) {
                log.warn("[定时任务] 非法 storageMode={}, 按 TABLE 处理", entity.getStorageMode());
                entity.setStorageMode("TABLE");
            }
        }

        // html 任务(process_type="html")未指定 datasourceId 时视为 HTTP 快路径任务, 跳过数据源/存储校验
        if ("html".equals(entity.getProcessType()) && entity.getDatasourceId() == null) {
            log.info("[定时任务] html 任务未指定数据源, 视为 HTTP 快路径任务: name={}", entity.getName());
            return null;
        }
        // TABLE 模式 datasourceId 必填; VIEW 模式 datasourceId 可空, 继续校验视图名/模型绑定
        if (entity.getDatasourceId() == null) {
            if (!entity.isViewStorage()) {
                return "TABLE 模式必须指定 datasourceId(数据源ID)";
            }
            log.info("[定时任务] VIEW 任务未指定数据源, 回退模型既有绑定: dataSetId={}",
                    entity.getDataSetId());
        }

        // 存储真实化 + 校验
        if (entity.isViewStorage()) {
            if (StringUtils.isBlank(entity.getViewName())) {
                return "VIEW 模式必须指定 viewName(视图名)";
            }
            // The name is lowercased before matching, so "Sales_View" is stored as "sales_view";
            // "sales-view" is rejected for its hyphen and "1view" for its leading digit.
            String viewName = entity.getViewName().trim().toLowerCase(Locale.ROOT);
            // LEGAL_IDENTIFIER: up to 128 characters, with the first one a letter or underscore.
            if (!LEGAL_IDENTIFIER.matcher(viewName).matches()) {
                return "viewName 非法：仅允许小写字母/数字/下划线，且以字母或下划线开头";
            }
            entity.setViewName(viewName);
            // The model must actually exist in the dataset table, not just be a non-null id.
            if (entity.getDataSetId() == null
                    || dataCollectionMapper.selectById(entity.getDataSetId()) == null) {
                return "VIEW 模式必须关联有效模型(dataSetId=" + entity.getDataSetId() + ")";
            }
            entity.setTableName(null);
        } else {
            if (entity.getDataSetId() == null
                    || dataCollectionMapper.selectById(entity.getDataSetId()) == null) {
                return "TABLE 模式必须关联有效模型(dataSetId=" + entity.getDataSetId() + ")";
            }
            // tableName 由模型名规范化派生, 模型名非法直接返回错误
            String modelNameLower = resolveModelNameLower(entity.getDataSetId());
            if (modelNameLower == null) {
                // Loads the model again only to quote its raw name in the error text; a missing
                // model gives an empty name in the message.
                DataCollectionEntity model = dataCollectionMapper.selectById(entity.getDataSetId());
                String rawName = model != null ? model.getName() : "";
                return "模型名含非法字符, 无法派生物理表名: \"" + rawName
                        + "\", 仅允许小写字母/数字/下划线, 请先在模型管理中修改模型名";
            }
            // The physical table name is always the model name, and viewName is cleared so a TABLE
            // job never carries both.
            entity.setTableName(modelNameLower);
            entity.setViewName(null);
        }
        return null;
    }

    /**
     * 解析模型名小写值(用于派生物理表名)
     *
     * @param dataSetId 模型ID
     * @return 名称小写字符串(满足 [a-z_][a-z0-9_]{0,127})，模型不存在/名称为空/名称含非法字符返回 null;
     * 上层据此返回明确错误信息
     */
    private String resolveModelNameLower(Long dataSetId) {
        if (dataSetId == null) {
            return null;
        }
        DataCollectionEntity model = dataCollectionMapper.selectById(dataSetId);
        if (model == null || StringUtils.isBlank(model.getName())) {
            return null;
        }
        // Example: a model named " Order_Log " yields "order_log", while "order.log" or
        // "order-log" yields null, because illegal characters are rejected rather than replaced.
        String nameLower = model.getName().trim().toLowerCase(Locale.ROOT);
        // 名称含点/短横/其它非法字符无法作表名, 不归一化, 交由上层返回错误
        if (!LEGAL_IDENTIFIER.matcher(nameLower).matches()) {
            log.warn("[定时任务] 模型名含非法字符, 无法派生物理表名: dataSetId={}, "
                    + "rawName={}, lowerName={}", dataSetId, model.getName(), nameLower);
            return null;
        }
        return nameLower;
    }

    // ==================== 修改 ====================

    @PutMapping("/{jobId}")
    @Operation(summary = "更新定时任务")
    public Result<ScheduleJobEntity> update(@PathVariable("jobId") Long jobId, @RequestBody ScheduleJobEntity entity) {
        // A missing job gets a fail result without the 400 code that the other update checks use.
        ScheduleJobEntity existing = scheduleJobMapper.selectById(jobId);
        if (existing == null) {
            return Result.fail("定时任务不存在");
        }
        // PUT 更新语义: 以已存在实体为底合并, null 字段保留原值
        mergeStorageFieldsFromExisting(entity, existing);
        // 存储策略规范化 + 校验(与有效化结合) + 视图名/模型绑定真实性校验
        String storageError = normalizeAndValidateStorage(entity);
        if (storageError != null) {
            return Result.fail(400, storageError);
        }
        // The path id overrides any jobId in the body, so the update always targets the row in the
        // URL.
        entity.setJobId(jobId);
        scheduleJobMapper.updateById(entity);

        // Quartz 联动: 按更新后的 status 刷新调度
        ScheduleJobEntity updated = scheduleJobMapper.selectById(jobId);
        // Status 1 schedules or refreshes the trigger with the stored row; any other value,
        // including null, removes the trigger.
        if (updated.getStatus() != null && updated.getStatus() == 1) {
            try {
                quartzScheduleService.scheduleJob(updated);
            } catch (Exception e) {
                log.error("[定时任务] 更新Quartz定时任务失败: jobId={}", jobId, e);
            }
        } else {
            try {
                quartzScheduleService.unscheduleJob(jobId);
            } catch (Exception e) {
                log.error("[定时任务] 移除Quartz定时任务失败: jobId={}", jobId, e);
            }
        }
        // Returns the merged and normalized request entity, not the re-read row.
        return Result.success(entity);
    }

    // ==================== 删除 ====================

    @DeleteMapping("/{jobId}")
    @Operation(summary = "删除定时任务")
    public Result<Void> delete(@PathVariable("jobId") Long jobId) {
        // 先从Quartz移除定时触发
        try {
            // Unscheduling comes first, and its failure is only logged, so the row is deleted even
            // when the trigger could not be removed.
            quartzScheduleService.unscheduleJob(jobId);
        } catch (Exception e) {
            log.error("[定时任务] 移除Quartz定时任务失败: jobId={}", jobId, e);
        }
        scheduleJobMapper.deleteById(jobId);
        return Result.success();
    }

    // ==================== 查询 ====================

    @GetMapping("/list")
    @Operation(summary = "定时任务列表（name 模糊；businessLineId、status 精确，对应库字段 register_index_id、status）")
    public Result<List<ScheduleJobEntity>> list(
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "busLineId", required = false) String busLineIdStr,
            @RequestParam(value = "status", required = false) String statusStr) {
        // A blank busLineId or status means no filter; a value that is not a number, such as
        // "abc", returns 400 before any query runs.
        Long busLineId = null;
        if (StringUtils.isNotBlank(busLineIdStr)) {
            try {
                busLineId = Long.parseLong(busLineIdStr.trim());
            } catch (NumberFormatException e) {
                return Result.fail(400, "busLineId 格式无效");
            }
        }
        Integer status = null;
        if (StringUtils.isNotBlank(statusStr)) {
            try {
                status = Integer.parseInt(statusStr.trim());
            } catch (NumberFormatException e) {
                return Result.fail(400, "status 格式无效");
            }
        }
        // Returns every matching row at once, ordered by the shared builder.
        return Result.success(scheduleJobMapper.selectList(buildJobQuery(name, busLineId, status)));
    }

    /**
     * Same filter parsing and query as list, with page limits added.
     */
    @GetMapping("/page")
    @Operation(summary = "定时任务分页（name 模糊；businessLineId、status 精确）")
    public Result<PageResult<ScheduleJobEntity>> page(
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "busLineId", required = false) String busLineIdStr,
            @RequestParam(value = "status", required = false) String statusStr,
            @RequestParam(value = "page", defaultValue = "1") int page,
            @RequestParam(value = "pageSize", defaultValue = "10") int pageSize) {
        Long busLineId = null;
        if (StringUtils.isNotBlank(busLineIdStr)) {
            try {
                busLineId = Long.parseLong(busLineIdStr.trim());
            } catch (NumberFormatException e) {
                return Result.fail(400, "busLineId 格式无效");
            }
        }
        Integer status = null;
        if (StringUtils.isNotBlank(statusStr)) {
            try {
                status = Integer.parseInt(statusStr.trim());
            } catch (NumberFormatException e) {
                return Result.fail(400, "status 格式无效");
            }
        }
        // Example: pageSize 0 becomes 10 and 500 is capped at 200; page -3 becomes 1. Total,
        // current page and size are then read back from the page result.
        int size = pageSize < 1 ? 10 : Math.min(pageSize, 200);
        int num = page < 1 ? 1 : page;
        Page<ScheduleJobEntity> mp = new Page<>(num, size);
        Page<ScheduleJobEntity> result = scheduleJobMapper.selectPage(mp, buildJobQuery(name, busLineId, status));
        return Result.success(PageResult.of(result.getTotal(), (int) result.getCurrent(), (int) result.getSize(), result.getRecords()));
    }

    @GetMapping("/{jobId}")
    @Operation(summary = "获取定时任务详情")
    public Result<ScheduleJobEntity> getById(@PathVariable("jobId") Long jobId) {
        // A missing job returns a fail result without an explicit code.
        ScheduleJobEntity entity = scheduleJobMapper.selectById(jobId);
        return entity != null ? Result.success(entity) : Result.fail("定时任务不存在");
    }

    // ==================== 执行控制 ====================

    @PostMapping("/{jobId}/execute")
    @Operation(summary = "手动触发定时任务执行")
    public Result<Void> execute(@PathVariable("jobId") Long jobId) {
        // The Quartz trigger is tried first. If it throws, the job runs directly through the task
        // manager, and the endpoint reports success either way.
        try {
            quartzScheduleService.triggerJob(jobId);
        } catch (Exception e) {
            log.error("[定时任务] 手动触发执行失败: jobId={}", jobId, e);
            // Quartz触发失败时降级为直接执行
            scheduleTaskManager.executeScheduleJob(jobId);
        }
        return Result.success();
    }

    @PostMapping("/{jobId}/pause")
    @Operation(summary = "暂停定时任务(暂停Quartz定时任务)")
    public Result<Void> pause(@PathVariable("jobId") Long jobId) {
        ScheduleJobEntity entity = scheduleJobMapper.selectById(jobId);
        if (entity == null) {
            return Result.fail("定时任务不存在");
        }
        // The status change is written before Quartz is paused, so if pausing fails the row shows
        // disabled while its trigger may keep firing.
        entity.setStatus(0);
        scheduleJobMapper.updateById(entity);
        // 暂停Quartz定时调度
        try {
            quartzScheduleService.pauseScheduleJob(jobId);
        } catch (Exception e) {
            log.error("[定时任务] 暂停Quartz定时任务失败: jobId={}", jobId, e);
        }
        return Result.success();
    }

    @PostMapping("/{jobId}/resume")
    @Operation(summary = "恢复定时任务(恢复Quartz定时任务)")
    public Result<Void> resume(@PathVariable("jobId") Long jobId) {
        ScheduleJobEntity entity = scheduleJobMapper.selectById(jobId);
        if (entity == null) {
            return Result.fail("定时任务不存在");
        }
        // Status 1 is written before Quartz resumes; a resume failure is only logged, leaving the
        // row enabled whatever the trigger's state.
        entity.setStatus(1);
        scheduleJobMapper.updateById(entity);
        // 恢复Quartz定时调度
        try {
            quartzScheduleService.resumeScheduleJob(jobId);
        } catch (Exception e) {
            log.error("[定时任务] 恢复Quartz定时任务失败: jobId={}", jobId, e);
        }
        return Result.success();
    }

    /**
     * Each filter is added only when present: the name as a LIKE match on the trimmed text, the
     * business line and status as exact matches.
     */
    private LambdaQueryWrapper<ScheduleJobEntity> buildJobQuery(String name, Long busLineId, Integer status) {
        LambdaQueryWrapper<ScheduleJobEntity> w = Wrappers.lambdaQuery(ScheduleJobEntity.class);
        if (StringUtils.isNotBlank(name)) {
            w.like(ScheduleJobEntity::getName, name.trim());
        }
        if (busLineId != null) {
            w.eq(ScheduleJobEntity::getRegisterIndexId, busLineId);
        }
        if (status != null) {
            w.eq(ScheduleJobEntity::getStatus, status);
        }
        // Newest rows come first; jobId breaks ties between equal create times, so page boundaries
        // stay stable.
        w.orderByDesc(ScheduleJobEntity::getCreateTime).orderByDesc(ScheduleJobEntity::getJobId);
        return w;
    }
}
