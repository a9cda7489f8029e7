/*
 * Exposes REST endpoints under /api/collect/upload that pass upload and configuration requests to
 * BusinessLineUploadService, then let callers poll, retry and re-notify the resulting tasks. JSON
 * and multipart posts share the same paths and are told apart only by the request Content-Type;
 * each returns 400 with the service's error message when its response reports failure. The task
 * detail endpoint builds one flat map from the task row, its VO, report records, the JSON stored
 * in inputParams and any outbound sync records. Retry picks main-task or sub-task handling by
 * whether the task has a parent.
 */
package com.weldanex.task.controller;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.weldanex.common.result.Result;
import com.weldanex.task.convert.entity.BusinessReportRecordEntity;
import com.weldanex.task.convert.entity.SyncOutboundRecordEntity;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.enums.TaskStatus;
import com.weldanex.task.convert.mapper.BusinessReportRecordMapper;
import com.weldanex.task.dto.TaskVO;
import com.weldanex.task.print.dto.BusinessLineConfigVO;
import com.weldanex.task.print.dto.FileConvertRequest;
import com.weldanex.task.print.dto.FileConvertResponse;
import com.weldanex.task.print.dto.OfdUploadRequest;
import com.weldanex.task.print.dto.OfdUploadResponse;
import com.weldanex.task.print.service.BusinessLineUploadService;
import com.weldanex.task.service.TaskManagementService;
import com.weldanex.task.sync.OutboundSyncService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件转换归档控制器
 * 上传 → 同步下载暂存 → 返回 taskId；异步 文件转换 + 按一二级分类 检索注册。
 * 本类亦作为原 OFD 直传的扩展。
 */
@Slf4j
@RestController
@RequestMapping("/api/collect/upload")
@Tag(name = "文件转换归档", description = "URL 下载 + 异步转换/归档 + 检索注册（原 OFD 直传扩展）")
@RequiredArgsConstructor
public class BusinessLineUploadController {

    private final BusinessLineUploadService businessLineUploadService;
    private final TaskManagementService taskManagementService;
    /**
     * Report records are read straight through the mapper for the detail view rather than through
     * a service.
     */
    private final BusinessReportRecordMapper reportRecordMapper;
    private final OutboundSyncService outboundSyncService;

    @GetMapping("/config/{businessLineId}")
    @Operation(summary = "查询业务线上传配置（数据集字段/示例JSON）")
    public Result<BusinessLineConfigVO> config(@PathVariable("businessLineId") Long businessLineId) {
        // Any exception, including a missing business line, collapses to code 400 with the raw
        // exception message, so callers cannot tell lookup misses from internal failures.
        try {
            BusinessLineConfigVO config = businessLineUploadService.getUploadConfig(businessLineId);
            return Result.success(config);
        } catch (Exception e) {
            log.error("[文件转换归档] 查询配置失败: businessLineId={}", businessLineId, e);
            return Result.fail(400, e.getMessage());
        }
    }

    @GetMapping("/config/code/{businessLineCode}")
    @Operation(summary = "按编码查询业务线上传配置（与ID路径等价）")
    public Result<BusinessLineConfigVO> configByCode(@PathVariable("businessLineCode") String businessLineCode) {
        try {
            BusinessLineConfigVO config = businessLineUploadService.getUploadConfigByCode(businessLineCode);
            return Result.success(config);
        } catch (Exception e) {
            log.error("[文件转换归档] 按编码查询配置失败: businessLineCode={}", businessLineCode, e);
            return Result.fail(400, e.getMessage());
        }
    }

    // ==================== 文件转换归档（JSON）====================

    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "文件转换归档（JSON）", description = "fileUrl+fileType+一二级分类+businessData；同步完成下载暂存后返回 taskId，归档注册走异步")
    public Result<FileConvertResponse> upload(@RequestBody FileConvertRequest request) {
        FileConvertResponse resp = businessLineUploadService.upload(request);
        // isSuccess decides between wrapping the whole response and returning only its
        // errorMessage under code 400.
        return resp.isSuccess() ? Result.success(resp) : Result.fail(400, resp.getErrorMessage());
    }

    /**
     * Shares the "/async" path with the multipart handler below; Spring routes between them by the
     * consumes media type.
     */
    @PostMapping(value = "/async", consumes = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "异步文件转换归档（JSON）", description = "与主入口同参同语义，适合统一按“提交→轮询”开发")
    public Result<FileConvertResponse> uploadAsync(@RequestBody FileConvertRequest request) {
        FileConvertResponse resp = businessLineUploadService.uploadAsync(request);
        return resp.isSuccess() ? Result.success(resp) : Result.fail(400, resp.getErrorMessage());
    }

    // ==================== 原 OFD 直传扩展（兼容 multipart，新调用方走 JSON）====================

    @Deprecated
    @PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @Operation(summary = "[已废弃] multipart 上传归档", description = "存量调用方兼容；建议迁移到 JSON 接口")
    public Result<OfdUploadResponse> uploadLegacy(@ModelAttribute OfdUploadRequest request) {
        // Calls the service's upload overload that takes OfdUploadRequest, so legacy multipart
        // callers get OfdUploadResponse instead of FileConvertResponse.
        OfdUploadResponse resp = businessLineUploadService.upload(request);
        return resp.isSuccess() ? Result.success(resp) : Result.fail(400, resp.getErrorMessage());
    }

    @Deprecated
    @PostMapping(value = "/async", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @Operation(summary = "[已废弃] multipart 异步上传归档", description = "存量调用方兼容；建议迁移到 JSON 接口")
    public Result<OfdUploadResponse> uploadAsyncLegacy(@ModelAttribute OfdUploadRequest request) {
        OfdUploadResponse resp = businessLineUploadService.uploadAsync(request);
        return resp.isSuccess() ? Result.success(resp) : Result.fail(400, resp.getErrorMessage());
    }

    // ==================== 任务详情 ====================

    @GetMapping("/task/{taskId}")
    @Operation(summary = "查询上传采集任务详情",
            description = "返回状态（大写归一）、结果文件、一二级分类、上报记录与业务数据；主任务时同时返回子任务列表")
    public Result<Map<String, Object>> task(@PathVariable("taskId") String taskId) {
        TaskEntity entity = taskManagementService.getById(taskId);
        // An unknown taskId returns Result.fail without the explicit 400 code used by the other
        // endpoints.
        if (entity == null) {
            return Result.fail("任务不存在");
        }
        TaskVO vo = taskManagementService.convertToVO(entity);
        // Newest records come first because of the descending createTime order.
        List<BusinessReportRecordEntity> reportRecords = reportRecordMapper.selectList(
                Wrappers.<BusinessReportRecordEntity>lambdaQuery()
                        .eq(BusinessReportRecordEntity::getTaskId, taskId)
                        .orderByDesc(BusinessReportRecordEntity::getCreateTime));

        // Unparseable or empty inputParams yield an empty map, so fileType, category and business
        // line fields become null instead of failing the request.
        Map<String, Object> inputParams = parseInputParams(entity.getInputParams());

        // LinkedHashMap keeps the keys in insertion order in the serialized response.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskId", entity.getTaskId());
        data.put("mainTaskId", entity.getParentTaskId());
        // A stored status matching a TaskStatus code is replaced by that constant's name; any
        // other value is returned unchanged.
        data.put("status", normalizeStatus(entity.getStatus()));
        // vo may be null, so statusDesc and businessData fall back to null and canRetry to false.
        data.put("statusDesc", vo != null ? vo.getStatusDesc() : null);
        data.put("taskType", entity.getTaskType());
        data.put("progress", entity.getProgress());
        data.put("resultFilePath", entity.getResultFilePath());
        data.put("resultFileName", entity.getResultFileName());
        data.put("resultFileSize", entity.getResultFileSize());
        // fileType is exposed from the sourceFormat key of the stored input parameters.
        data.put("fileType", inputParams.get("sourceFormat"));
        data.put("categoryCode", inputParams.get("categoryCode"));
        data.put("categoryName", inputParams.get("categoryName"));
        data.put("businessLineCode", inputParams.get("businessLineCode"));
        data.put("businessLineName", inputParams.get("businessLineName"));
        data.put("errorMessage", entity.getErrorMessage());
        data.put("retryCount", entity.getRetryCount());
        data.put("canRetry", vo != null && vo.getCanRetry());
        data.put("callbackUrl", entity.getCallbackUrl());
        data.put("createTime", entity.getCreateTime());
        data.put("endTime", entity.getEndTime());
        data.put("businessData", vo != null ? vo.getBusinessData() : null);
        data.put("reportRecords", reportRecords);
        // 有下游同步记录时一并返回本任务向各目标系统的通知汇总
        List<SyncOutboundRecordEntity> syncRecords = outboundSyncService.listByTaskId(taskId);
        // The syncRecords key is omitted rather than sent as an empty list, so clients must handle
        // its absence.
        if (!syncRecords.isEmpty()) {
            data.put("syncRecords", syncRecords);
        }
        return Result.success(data);
    }

    /**
     * 手动补发下游同步通知，仅 SUCCESS 任务。
     * 按 (taskId,targetCode) 判重：已存在 SENT/PENDING 返回已有记录，FAILED 重置后立即重发；
     * 不依赖 Nacos 规则，由调用方显式给出目标地址。
     * secret 可选：仅用于本次签名、不落库；未提供则按当前规则取，取不到按无签名发送。
     */
    @PostMapping("/task/{taskId}/sync")
    @Operation(summary = "手动补发下游同步通知",
            description = "仅 SUCCESS 任务；按 (taskId,targetCode) 判重，已存在 SENT/PENDING 返回已有记录，FAILED 重置后立即重发；不依赖 Nacos 规则，联调用。"
                    + "secret 可选：仅用于当次签名，不落库；未提供时按当前规则取，取不到按无签名发送")
    public Result<OutboundSyncService.SyncDispatchResult> manualSync(
            @PathVariable("taskId") String taskId,
            @RequestParam("targetCode") String targetCode,
            @RequestParam("targetUrl") String targetUrl,
            @RequestParam(value = "secret", required = false) String secret) {
        // IllegalArgumentException from manualResend returns its message as is; any other
        // exception is logged and returned with a "手动补发失败: " prefix, both under code 400.
        try {
            OutboundSyncService.SyncDispatchResult result =
                    outboundSyncService.manualResend(taskId, targetCode, targetUrl, secret);
            return Result.success(result);
        } catch (IllegalArgumentException e) {
            return Result.fail(400, e.getMessage());
        } catch (Exception e) {
            log.error("[文件转换归档] 手动补发异常: taskId={}, targetCode={}", taskId, targetCode, e);
            return Result.fail(400, "手动补发失败: " + e.getMessage());
        }
    }

    /**
     * 查询下游同步记录。
     * 返回该任务发往各目标系统的通知状态/重试次数/错误/回执摘要（不含 secret）。
     */
    @GetMapping("/task/{taskId}/sync")
    @Operation(summary = "查询下游同步记录",
            description = "返回该任务发往各目标系统的通知状态/重试次数/错误/回执摘要（对账查询，接口文档 §8.3；不含 secret）")
    public Result<List<SyncOutboundRecordEntity>> syncRecords(@PathVariable("taskId") String taskId) {
        // Does not check that the task exists, so an unknown taskId simply yields whatever
        // listByTaskId returns.
        return Result.success(outboundSyncService.listByTaskId(taskId));
    }

    @PostMapping("/task/{taskId}/retry")
    @Operation(summary = "重试上传采集任务", description = "对失败/重试等待中的任务重新执行；无需重传地址，复用已下载暂存")
    public Result<Void> retryTask(@PathVariable("taskId") String taskId) {
        TaskEntity task = taskManagementService.getById(taskId);
        if (task == null) {
            return Result.fail("任务不存在");
        }
        boolean success;
        // A null parentTaskId marks a main task, which goes to retryMainTask; any task with a
        // parent is retried as a sub-task.
        if (task.getParentTaskId() == null) {
            success = taskManagementService.retryMainTask(taskId, "手动重试", "API");
        } else {
            success = taskManagementService.retrySubTask(taskId, "手动重试", "API");
        }
        // false from either retry call is reported as a state that does not allow retry.
        return success ? Result.success() : Result.fail("任务当前状态不允许重试");
    }

    // ==================== 内部工具（输入参数解析 / 状态归一）====================

    private Map<String, Object> parseInputParams(String inputParams) {
        // Null or blank input returns a new mutable empty map, so callers can read keys without
        // null checks.
        if (inputParams == null || inputParams.isBlank()) {
            return new LinkedHashMap<>();
        }
        try {
            // Input that is not a JSON object makes parseObject throw; the catch turns that into
            // an empty map with a warning.
            Map<String, Object> map = JSON.parseObject(inputParams);
            return map != null ? map : new LinkedHashMap<>();
        } catch (Exception e) {
            log.warn("[文件转换归档] 解析inputParams失败: {}", e.getMessage());
            return new LinkedHashMap<>();
        }
    }

    /** 内部状态码 → 对外枚举名（大写）；无匹配则原样返回 */
    private String normalizeStatus(String status) {
        if (status == null) {
            return null;
        }
        // Linear scan over every TaskStatus constant comparing its code with the stored value.
        for (TaskStatus ts : TaskStatus.values()) {
            if (ts.getCode().equals(status)) {
                return ts.name();
            }
        }
        return status;
    }
}
