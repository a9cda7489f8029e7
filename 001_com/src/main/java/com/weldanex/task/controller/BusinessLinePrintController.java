/*
 * REST endpoints under /api/collect that look up a business line's print configuration by id or
 * code, generate OFD/PDF synchronously or asynchronously, report an async task's details, and
 * retry a task by hand. The config lookups catch any exception and turn it into a 400 failure
 * carrying the exception message. The generate endpoints map the service response's success flag
 * to a success result or a 400 with its error message. Task details merge the stored task, its
 * view object and its report records into one ordered map.
 */
package com.weldanex.task.controller;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.weldanex.common.result.Result;
import com.weldanex.task.convert.entity.BusinessReportRecordEntity;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.enums.TaskStatus;
import com.weldanex.task.convert.mapper.BusinessReportRecordMapper;
import com.weldanex.task.dto.TaskVO;
import com.weldanex.task.print.dto.BusinessLineConfigVO;
import com.weldanex.task.print.dto.TemplatePrintRequest;
import com.weldanex.task.print.dto.TemplatePrintResponse;
import com.weldanex.task.print.service.BusinessLinePrintService;
import com.weldanex.task.service.TaskManagementService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 业务线套打采集控制器。
 * <p>
 * 按业务线查询套打配置，同步/异步生成 OFD/PDF，并提供任务详情查询与重试。
 */
@Slf4j
@RestController
@RequestMapping("/api/collect")
@AllArgsConstructor
@Tag(name = "业务线模板套打采集", description = "按业务线查询套打配置，同步/异步生成 OFD/PDF")
public class BusinessLinePrintController {

    /**
     * Supplies config lookups and both generation paths; holds no state of its own.
     */
    private final BusinessLinePrintService businessLinePrintService;
    /**
     * Used for task lookup, entity-to-view conversion and the main/sub retry calls.
     */
    private final TaskManagementService taskManagementService;
    /**
     * Queried directly in the task endpoint rather than through a service.
     */
    private final BusinessReportRecordMapper reportRecordMapper;

    @GetMapping("/config/{businessLineId}")
    @Operation(summary = "查询业务线套打配置（模板类型/数据集/字段/入参示例JSON）")
    public Result<BusinessLineConfigVO> config(@PathVariable("businessLineId") Long businessLineId) {
        // Any exception from the service, including an unknown id, is logged and returned as code
        // 400 with its message, so no error escapes this method.
        try {
            BusinessLineConfigVO config = businessLinePrintService.getPrintConfig(businessLineId);
            // Pretty-printing serializes the whole config on every successful call; the code-based
            // lookup below logs only the code.
            log.info("[套打接口] 查询配置成功: businessLineId={}, config={}",
                    businessLineId, JSON.toJSONString(config, JSONWriter.Feature.PrettyFormat));
            return Result.success(config);
        } catch (Exception e) {
            log.error("[套打接口] 查询配置失败: businessLineId={}", businessLineId, e);
            return Result.fail(400, e.getMessage());
        }
    }

    @GetMapping("/config/code/{businessLineCode}")
    @Operation(summary = "按编码查询业务线套打配置（与ID路径等价，第三方code兼容）")
    public Result<BusinessLineConfigVO> configByCode(@PathVariable("businessLineCode") String businessLineCode) {
        try {
            BusinessLineConfigVO config = businessLinePrintService.getPrintConfigByCode(businessLineCode);
            log.info("[套打接口] 按编码查询配置成功: businessLineCode={}", businessLineCode);
            return Result.success(config);
        } catch (Exception e) {
            log.error("[套打接口] 按编码查询配置失败: businessLineCode={}", businessLineCode, e);
            return Result.fail(400, e.getMessage());
        }
    }

    @PostMapping("/generate")
    @Operation(summary = "同步生成 OFD/PDF", description = "同步渲染返回 resultFileUrl/fileBase64，"
            + "同时创建归档任务异步做索引注册归档；归档进度按 taskId/mainTaskId 轮询，失败自动/手动重试")
    public Result<TemplatePrintResponse> generate(@RequestBody TemplatePrintRequest request) {
        // Not wrapped in try/catch like the config endpoints, so exceptions thrown by the service
        // leave this method; only a response whose success flag is false becomes a 400.
        TemplatePrintResponse resp = businessLinePrintService.generate(request);
        return resp.isSuccess() ? Result.success(resp) : Result.fail(400, resp.getErrorMessage());
    }

    @PostMapping("/generate/async")
    @Operation(summary = "异步生成 OFD/PDF", description = "提交任务返回 taskId（子任务），"
            + "执行过程记录到任务管理并上报 med-index，失败自动/手动重试；可选 callbackUrl 回调")
    public Result<TemplatePrintResponse> generateAsync(@RequestBody TemplatePrintRequest request) {
        TemplatePrintResponse resp = businessLinePrintService.generateAsync(request);
        return resp.isSuccess() ? Result.success(resp) : Result.fail(400, resp.getErrorMessage());
    }

    @GetMapping("/task/{taskId}")
    @Operation(summary = "查询异步生成任务详情", description = "返回任务状态、结果文件（resultFilePath/resultFileName/resultFileSize）、"
            + "上报记录与业务数据；主任务时同时返回子任务列表")
    public Result<Map<String, Object>> task(@PathVariable("taskId") String taskId) {
        TaskEntity entity = taskManagementService.getById(taskId);
        // An unknown id yields a failure result without an explicit code, unlike the 400 used
        // above.
        if (entity == null) {
            return Result.fail("任务不存在");
        }
        TaskVO vo = taskManagementService.convertToVO(entity);

        // Newest records come first because of the descending createTime order; a task with no
        // records gets an empty list.
        List<BusinessReportRecordEntity> reportRecords = reportRecordMapper.selectList(
                Wrappers.lambdaQuery(BusinessReportRecordEntity.class)
                        .eq(BusinessReportRecordEntity::getTaskId, taskId)
                        .orderByDesc(BusinessReportRecordEntity::getCreateTime));

        // LinkedHashMap keeps insertion order, so the response fields appear in the order they are
        // put below.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskId", entity.getTaskId());
        // The parent id is exposed as mainTaskId and is null for a task without a parent.
        data.put("mainTaskId", entity.getParentTaskId());
        // The stored status code is turned into the TaskStatus constant name for clients.
        data.put("status", normalizeStatus(entity.getStatus()));
        // The view object may be null, so statusDesc, canRetry and businessData each fall back
        // (null, false, null) instead of dereferencing it.
        data.put("statusDesc", vo != null ? vo.getStatusDesc() : null);
        data.put("taskType", entity.getTaskType());
        data.put("progress", entity.getProgress());
        data.put("resultFilePath", entity.getResultFilePath());
        data.put("resultFileName", entity.getResultFileName());
        data.put("resultFileSize", entity.getResultFileSize());
        data.put("errorMessage", entity.getErrorMessage());
        data.put("retryCount", entity.getRetryCount());
        data.put("maxRetryCount", entity.getMaxRetryCount());
        data.put("canRetry", vo != null && vo.getCanRetry());
        data.put("callbackUrl", entity.getCallbackUrl());
        data.put("createTime", entity.getCreateTime());
        data.put("endTime", entity.getEndTime());
        data.put("businessData", vo != null ? vo.getBusinessData() : null);
        data.put("reportRecords", reportRecords);
        return Result.success(data);
    }

    @PostMapping("/task/{taskId}/retry")
    @Operation(summary = "重试异步生成任务", description = "对失败/重试等待中的任务重新执行（子任务直接重试，主任务重试其失败子任务）")
    public Result<Void> retryTask(@PathVariable("taskId") String taskId) {
        TaskEntity task = taskManagementService.getById(taskId);
        if (task == null) {
            return Result.fail("任务不存在");
        }
        // A task without a parent is treated as a main task; both retry calls receive the same
        // reason text and "API" as the source.
        boolean success = task.getParentTaskId() == null
                ? taskManagementService.retryMainTask(taskId, "手动重试", "API")
                : taskManagementService.retrySubTask(taskId, "手动重试", "API");
        // A false result from either retry call is reported as a status that does not allow retry.
        return success ? Result.success() : Result.fail("任务当前状态不允许重试");
    }

    /** 将任务状态 code 转为 TaskStatus 枚举名，无匹配时原样返回 */
    private String normalizeStatus(String status) {
        // A null status stays null rather than being matched against the enum.
        if (status == null) {
            return null;
        }
        // Linear scan over all constants: if one constant's code equals the stored value, that
        // constant's name is returned; a value matching no code is passed through unchanged, so
        // clients still see the raw code.
        for (TaskStatus ts : TaskStatus.values()) {
            if (ts.getCode().equals(status)) {
                return ts.name();
            }
        }
        return status;
    }
}
