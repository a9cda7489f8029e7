/*
 * Holds one template print request. It names the template to fill, the business line by id or
 * code, and the data map keyed by section object. It also carries options for the synchronous call
 * (base64 return) and for the asynchronous one (retry count and callback).
 */
package com.weldanex.task.print.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import lombok.Data;

/**
 * 业务线模板套打请求（同步 /api/collect/generate 与异步 /api/collect/generate/async 共用）
 */
@Data
@Schema(description = "业务线模板套打请求")
public class TemplatePrintRequest {

    @Schema(description = "模板ID", requiredMode = Schema.RequiredMode.REQUIRED)
    private Long templateId;

    /**
     * businessLineId 与 businessLineCode 任给其一；都给时按 ID 解析。
     */
    @Schema(description = "业务线ID（二级业务线）")
    private Long businessLineId;

    @Schema(description = "业务线编码（与 businessLineId 二选一）")
    private String businessLineCode;

    @Schema(description = "业务数据（按数据集字段组织，如 patientInfo/doctorInfo/reportInfo ...）",
            requiredMode = Schema.RequiredMode.REQUIRED)
    private Map<String, Object> data;

    @Schema(description = "输出文件名（可选）")
    private String fileName;

    @Schema(description = "是否返回 base64（同步生成，默认 false）", example = "false")
    private Boolean returnBase64;

    @Schema(description = "外部业务单号（报告单号）")
    private String bizId;

    @Schema(description = "备注")
    private String remark;

    /**
     * Left null when not given; the schema marks it as used only by the asynchronous call.
     */
    @Schema(description = "最大重试次数（异步）")
    private Integer maxRetryCount;

    @Schema(description = "终态回调URL（异步）")
    private String callbackUrl;

    /**
     * null 视为 false。
     */
    public boolean returnBase64() {
        // Boolean.TRUE.equals avoids unboxing a null, so an absent flag gives false instead of
        // throwing; Lombok still generates the separate getReturnBase64 that returns the raw
        // Boolean.
        return Boolean.TRUE.equals(returnBase64);
    }
}
