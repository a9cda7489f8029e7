/*
 * Serves the task-management HTTP API: task lookups and paged lists, lifecycle actions (retry,
 * pause, resume, cancel), execution-log queries, per-status counts and business report record
 * queries. Most endpoints call TaskManagementService and turn task entities into TaskVO through
 * its convertToVO. Log entities are converted here by convertLogToVO, and report records are read
 * directly through BusinessReportRecordMapper and returned as entities. Lifecycle actions turn a
 * false result from the service into a failed Result with an action-specific message. Paged
 * endpoints rebuild the MyBatis-Plus Page as a PageResult.
 */
package com.weldanex.task.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.Result;
import com.weldanex.task.convert.entity.BusinessReportRecordEntity;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.entity.TaskLogEntity;
import com.weldanex.task.convert.enums.TaskStatus;
import com.weldanex.task.convert.mapper.BusinessReportRecordMapper;
import com.weldanex.task.dto.RetryRequest;
import com.weldanex.task.dto.TaskLogVO;
import com.weldanex.task.dto.TaskQueryRequest;
import com.weldanex.task.dto.TaskVO;
import com.weldanex.task.service.TaskManagementService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 任务管理控制器
 * 提供任务查询、重试、暂停、恢复、取消等管理操作接口
 */
@Slf4j
@RestController
@RequestMapping("/task")
@RequiredArgsConstructor
@Tag(name = "任务管理", description = "任务查询、重试、暂停、恢复、取消等管理操作接口")
public class TaskController {

    private final TaskManagementService taskManagementService;
    /**
     * Used only by the two report-record endpoints, which query the table directly instead of
     * going through the service.
     */
    private final BusinessReportRecordMapper reportRecordMapper;

    /**
     * 查询任务
     *
     * @param taskId            任务ID
     * @param includeSubTasks   是否包含子任务（默认true）
     * @return 任务详情
     */
    @GetMapping("/{taskId}")
    @Operation(summary = "查询任务详情", description = "根据任务ID获取任务详细信息，包括子任务列表和上报记录等")
    public Result<TaskVO> getById(
            @PathVariable("taskId") String taskId,
            @RequestParam(value = "includeSubTasks", defaultValue = "true") Boolean includeSubTasks) {
        // A null entity ends the request with a failure before any conversion is attempted.
        TaskEntity entity = taskManagementService.getById(taskId);
        if (entity == null) {
            return Result.fail("任务不存在");
        }
        TaskVO vo = taskManagementService.convertToVO(entity);

        // 如果不包含子任务，清空子任务列表
        if (!includeSubTasks && vo.getSubTasks() != null) {
            // The flag is applied only after convertToVO has built the full VO, so it trims the
            // response but does not change what convertToVO does.
            vo.setSubTasks(null);
        }

        return Result.success(vo);
    }

    /**
     * 分页查询任务列表
     *
     * @param request 查询条件
     * @return 分页结果
     */
    @GetMapping("/list")
    @Operation(summary = "分页查询任务列表", description = "支持按状态、类型、时间范围等条件筛选任务，默认只查询主任务")
    public Result<PageResult<TaskVO>> list(TaskQueryRequest request) {
        // 默认只查主任务，除非明确要查所有
        if (request.getMainTaskOnly() == null) {
            // Only a missing value is defaulted; an explicit false is kept, so a client must send
            // mainTaskOnly=false to get sub-tasks in the list.
            request.setMainTaskOnly(true);
        }

        Page<TaskEntity> page = taskManagementService.queryTasks(request);

        List<TaskVO> voList = page.getRecords().stream()
                .map(taskManagementService::convertToVO)
                .collect(Collectors.toList());

        // Page reports current and size as long and they are narrowed to int here; for example,
        // page 3 of size 20 with 45 matches becomes PageResult.of(45, 3, 20, records).
        return Result.success(PageResult.of(
                page.getTotal(),
                (int) page.getCurrent(),
                (int) page.getSize(),
                voList
        ));
    }

    /**
     * 查询子任务列表
     *
     * @param taskId 主任务ID
     * @return 子任务列表
     */
    @GetMapping("/{taskId}/sub-tasks")
    @Operation(summary = "查询子任务列表", description = "查询指定主任务下的所有子任务列表")
    public Result<List<TaskVO>> getSubTasks(@PathVariable("taskId") String taskId) {
        // The parent lookup makes an unknown id return a failure message instead of an empty list.
        TaskEntity mainTask = taskManagementService.getById(taskId);
        if (mainTask == null) {
            return Result.fail("主任务不存在");
        }

        List<TaskEntity> subTasks = taskManagementService.getSubTasks(taskId);
        List<TaskVO> voList = subTasks.stream()
                .map(taskManagementService::convertToVO)
                .collect(Collectors.toList());

        return Result.success(voList);
    }

    /**
     * 重试任务
     *
     * @param taskId 任务ID
     * @param retryRequest 重试请求
     * @return 操作结果
     */
    @PostMapping("/{taskId}/retry")
    @Operation(summary = "重试任务", description = "对失败或超时的任务进行重试，支持主任务和子任务级别的重试操作")
    public Result<Void> retry(
            @PathVariable("taskId") String taskId,
            @RequestBody(required = false) RetryRequest retryRequest) {
        TaskEntity task = taskManagementService.getById(taskId);
        if (task == null) {
            return Result.fail("任务不存在");
        }

        // With no request body, reason stays null and operator defaults to "ADMIN"; with a body,
        // both are taken from it as they are, even if null.
        String reason = retryRequest != null ? retryRequest.getReason() : null;
        String operator = retryRequest != null ? retryRequest.getOperator() : "ADMIN";

        boolean success;
        // A null parentTaskId marks a main task; any non-null parent sends the retry to the
        // sub-task path.
        if (task.getParentTaskId() == null) {
            // 主任务
            success = taskManagementService.retryMainTask(taskId, reason, operator);
        } else {
            // 子任务
            success = taskManagementService.retrySubTask(taskId, reason, operator);
        }

        // A false return from either retry path is reported as a state problem; the controller
        // cannot tell other causes apart.
        return success ? Result.success() : Result.fail("任务当前状态不允许重试");
    }

    /**
     * 暂停任务
     *
     * @param taskId 任务ID
     * @return 操作结果
     */
    @PostMapping("/{taskId}/pause")
    @Operation(summary = "暂停任务", description = "暂停正在处理中的任务，暂停后可恢复执行")
    public Result<Void> pause(@PathVariable("taskId") String taskId) {
        // There is no existence check here, so how an unknown id is handled depends on pauseTask;
        // a false return is reported as a state conflict.
        boolean success = taskManagementService.pauseTask(taskId);
        return success ? Result.success() : Result.fail("任务当前状态不允许暂停");
    }

    /**
     * 恢复任务
     *
     * @param taskId 任务ID
     * @return 操作结果
     */
    @PostMapping("/{taskId}/resume")
    @Operation(summary = "恢复任务", description = "恢复已暂停的任务，恢复后继续执行后续流程")
    public Result<Void> resume(@PathVariable("taskId") String taskId) {
        boolean success = taskManagementService.resumeTask(taskId);
        return success ? Result.success() : Result.fail("任务当前状态不允许恢复");
    }

    /**
     * 取消任务
     *
     * @param taskId 任务ID
     * @return 操作结果
     */
    @PostMapping("/{taskId}/cancel")
    @Operation(summary = "取消任务", description = "取消待执行或暂停中的任务，取消后不可恢复")
    public Result<Void> cancel(@PathVariable("taskId") String taskId) {
        boolean success = taskManagementService.cancelTask(taskId);
        return success ? Result.success() : Result.fail("任务当前状态不允许取消");
    }

    /**
     * 查询任务日志
     *
     * @param taskId 任务ID
     * @return 任务日志列表
     */
    @GetMapping("/{taskId}/logs")
    @Operation(summary = "查询任务日志", description = "查询指定任务的所有执行日志记录")
    public Result<List<TaskLogVO>> getTaskLogs(@PathVariable("taskId") String taskId) {
        // Unlike getSubTasks, the task is not looked up first, so what an unknown id returns is up
        // to getTaskLogs.
        List<TaskLogEntity> logs = taskManagementService.getTaskLogs(taskId);
        List<TaskLogVO> voList = logs.stream()
                .map(this::convertLogToVO)
                .collect(Collectors.toList());
        return Result.success(voList);
    }

    /**
     * 分页查询任务日志
     *
     * @param taskId 任务ID
     * @param pageNum 页码
     * @param pageSize 每页大小
     * @return 分页结果
     */
    @GetMapping("/{taskId}/logs/page")
    @Operation(summary = "分页查询任务日志", description = "分页查询指定任务的执行日志记录")
    public Result<PageResult<TaskLogVO>> getTaskLogsPage(
            @PathVariable("taskId") String taskId,
            @RequestParam(value = "pageNum", defaultValue = "1") Integer pageNum,
            @RequestParam(value = "pageSize", defaultValue = "20") Integer pageSize) {
        // pageNum and pageSize are passed on as given, defaulting to 1 and 20.
        Page<TaskLogEntity> page = taskManagementService.queryTaskLogs(taskId, pageNum, pageSize);

        List<TaskLogVO> voList = page.getRecords().stream()
                .map(this::convertLogToVO)
                .collect(Collectors.toList());

        return Result.success(PageResult.of(
                page.getTotal(),
                (int) page.getCurrent(),
                (int) page.getSize(),
                voList
        ));
    }

    /**
     * 查询任务统计
     *
     * @return 各状态任务数量统计
     */
    @GetMapping("/stats")
    @Operation(summary = "任务统计", description = "获取各状态任务数量统计")
    public Result<Map<String, Object>> getTaskStats() {
        // Each count reuses the paged task query and reads only getTotal, so pageSize is set to 1
        // to keep the fetched rows to a minimum.
        Map<String, Object> stats = new HashMap<>();

        // 主任务总数
        TaskQueryRequest allRequest = new TaskQueryRequest();
        allRequest.setMainTaskOnly(true);
        allRequest.setPageSize(1);
        Page<TaskEntity> allPage = taskManagementService.queryTasks(allRequest);
        stats.put("totalMainTasks", allPage.getTotal());

        // 各状态统计
        TaskStatus[] statuses = {
            TaskStatus.PENDING, TaskStatus.PROCESSING, TaskStatus.SUCCESS,
            TaskStatus.FAILED, TaskStatus.RETRY_WAITING, TaskStatus.PAUSED, TaskStatus.CANCELLED
        };

        // This loop makes seven queries, eight counting the total, on every call. Each key is the
        // status code followed by "Count". A status outside these seven is counted in
        // totalMainTasks but gets no entry of its own, so the entries need not add up to the
        // total.
        for (TaskStatus status : statuses) {
            TaskQueryRequest statusRequest = new TaskQueryRequest();
            statusRequest.setStatus(status.getCode());
            statusRequest.setMainTaskOnly(true);
            statusRequest.setPageSize(1);
            Page<TaskEntity> statusPage = taskManagementService.queryTasks(statusRequest);
            stats.put(status.getCode() + "Count", statusPage.getTotal());
        }

        return Result.success(stats);
    }

    /**
     * 查询业务上报记录列表
     *
     * @param businessLineId 业务线id
     * @param state          状态
     * @return 上报记录列表
     */
    @GetMapping("/report-records")
    @Operation(summary = "查询上报记录列表", description = "查询业务上报记录信息")
    public Result<List<BusinessReportRecordEntity>> listReportRecords(
            @RequestParam(required = false) Long businessLineId,
            @RequestParam(required = false) Integer state) {
        // Both filters are optional; with neither, every record is returned, newest first and with
        // no paging.
        LambdaQueryWrapper<BusinessReportRecordEntity> wrapper = new LambdaQueryWrapper<>();
        if (businessLineId != null) {
            wrapper.eq(BusinessReportRecordEntity::getBusinessLineId, businessLineId);
        }
        if (state != null) {
            wrapper.eq(BusinessReportRecordEntity::getState, state);
        }
        wrapper.orderByDesc(BusinessReportRecordEntity::getCreateTime);
        return Result.success(reportRecordMapper.selectList(wrapper));
    }

    /**
     * 查询业务上报记录详情
     *
     * @param id 上报记录ID
     * @return 上报记录详情
     */
    @GetMapping("/report-records/{id}")
    @Operation(summary = "查询上报记录详情")
    public Result<BusinessReportRecordEntity> getReportRecord(@PathVariable("id") Long id) {
        // The entity is returned as it is, with no VO conversion.
        BusinessReportRecordEntity entity = reportRecordMapper.selectById(id);
        return entity != null ? Result.success(entity) : Result.fail("上报记录不存在");
    }

    /**
     * 转换日志实体为VO
     */
    private TaskLogVO convertLogToVO(TaskLogEntity entity) {
        TaskLogVO vo = new TaskLogVO();
        // copyProperties fills every property that has the same name; logTypeDesc is then set
        // separately from logType.
        BeanUtils.copyProperties(entity, vo);
        // 设置类型描述
        String logType = entity.getLogType();
        // A switch on a null String throws NullPointerException, so each log entity needs a
        // logType here. Types not listed fall back to the raw value; for example, "upload" would
        // be shown as "upload".
        String desc = switch (logType) {
            case "call" -> "接口调用";
            case "execute" -> "执行";
            case "callback" -> "回调";
            case "retry" -> "重试";
            case "file" -> "文件操作";
            default -> logType;
        };
        vo.setLogTypeDesc(desc);
        return vo;
    }

}
