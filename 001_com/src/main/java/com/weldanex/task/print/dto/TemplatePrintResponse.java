/*
 * Builds the reply to a template print. Each factory starts from of(), which copies the template
 * id, business line id and biz id from the request. It then adds an error message, or the engine
 * and result-file details of a finished print, or only a task id for work that runs later. Null
 * fields are dropped from the JSON, so each reply carries only what its case set, while the
 * primitive success flag is always written.
 */
package com.weldanex.task.print.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.weldanex.task.print.engine.OfdPrintResult;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 业务线模板套打响应
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(description = "业务线模板套打响应")
public class TemplatePrintResponse {

    @Schema(description = "是否成功")
    private boolean success;

    @Schema(description = "失败原因")
    private String errorMessage;

    @Schema(description = "模板ID")
    private Long templateId;

    @Schema(description = "模板名称")
    private String templateName;

    @Schema(description = "业务线ID")
    private Long businessLineId;

    @Schema(description = "外部业务单号")
    private String bizId;

    @Schema(description = "引擎类型 1=FastConver 2=SC_OFDDev")
    private Integer engineType;

    @Schema(description = "引擎名称")
    private String engineName;

    @Schema(description = "子任务ID（异步生成；同步生成时为归档任务）")
    private String taskId;

    @Schema(description = "主任务ID")
    private String mainTaskId;

    @Schema(description = "结果文件存储路径")
    private String resultFileUrl;

    @Schema(description = "存储类型")
    private String storageType;

    @Schema(description = "结果文件名")
    private String fileName;

    @Schema(description = "结果文件大小（字节）")
    private Long fileSize;

    @Schema(description = "输出格式")
    private String outputFormat;

    @Schema(description = "结果文件 base64（请求 returnBase64=true 时返回）")
    private String fileBase64;

    /**
     * The request may be null; of() then leaves the echoed ids null, so only success and
     * errorMessage are written.
     */
    public static TemplatePrintResponse fail(TemplatePrintRequest request, String errorMessage) {
        TemplatePrintResponse resp = of(request);
        resp.setSuccess(false);
        resp.setErrorMessage(errorMessage);
        return resp;
    }

    /**
     * result must not be null because its getters are called directly; fileBase64 is copied as
     * given, so it appears only when the result carried it.
     */
    public static TemplatePrintResponse ok(TemplatePrintRequest request, OfdPrintResult result) {
        TemplatePrintResponse resp = of(request);
        resp.setSuccess(true);
        resp.setEngineType(result.getEngineType());
        resp.setEngineName(result.getEngineName());
        resp.setResultFileUrl(result.getResultFileUrl());
        resp.setStorageType(result.getStorageType());
        resp.setFileName(result.getFileName());
        resp.setFileSize(result.getFileSize());
        resp.setOutputFormat(result.getOutputFormat());
        resp.setFileBase64(result.getFileBase64());
        return resp;
    }

    /**
     * Only the echoed request ids, success and taskId are set; mainTaskId and all result fields
     * stay null and are omitted.
     */
    public static TemplatePrintResponse okWithTaskId(TemplatePrintRequest request, String taskId) {
        TemplatePrintResponse resp = of(request);
        resp.setSuccess(true);
        resp.setTaskId(taskId);
        return resp;
    }

    private static TemplatePrintResponse of(TemplatePrintRequest request) {
        TemplatePrintResponse resp = new TemplatePrintResponse();
        if (request != null) {
            resp.setTemplateId(request.getTemplateId());
            resp.setBusinessLineId(request.getBusinessLineId());
            resp.setBizId(request.getBizId());
        }
        return resp;
    }
}
