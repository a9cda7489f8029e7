/*
 * Carries the fields of a multipart upload request: the OFD file part, a business data JSON
 * string, a business line given by id or by code, and optional external id, callback URL, OCR flag
 * and remark. Lombok generates the accessors.
 */
package com.weldanex.task.print.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

/**
 * [已废弃] multipart 上传归档请求（仅 OFD）
 */
@Data
@Schema(description = "multipart 上传归档请求")
public class OfdUploadRequest {

    @Schema(description = "OFD文件", requiredMode = Schema.RequiredMode.REQUIRED)
    private MultipartFile file;

    @Schema(description = "业务数据JSON字符串", requiredMode = Schema.RequiredMode.REQUIRED)
    private String businessData;

    @Schema(description = "业务线ID（与编码二选一）")
    private Long businessLineId;

    @Schema(description = "业务线编码（与ID二选一）")
    private String businessLineCode;

    @Schema(description = "业务标识（外部报告单号）")
    private String bizId;

    @Schema(description = "终态回调URL")
    private String callbackUrl;

    @Schema(description = "是否启用OCR")
    private Boolean enableOcr;

    @Schema(description = "备注")
    private String remark;

    /**
     * 上传文件原始文件名
     */
    public String fileName() {
        // Returns null instead of throwing when no file part was bound, so a caller can read the
        // name before it checks the file.
        return file != null ? file.getOriginalFilename() : null;
    }
}
