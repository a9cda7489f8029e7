/*
 * Carries the outcome of an OFD generation call back to the caller: a success flag and document
 * ID, plus either a saved file location with page count, or the raw bytes and Base64 text, or an
 * error message. Each of the three static factories fills one of these shapes and leaves the other
 * fields null. Lombok's @Data supplies the remaining accessors.
 */
package com.weldanex.task.convert.dto.api;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * OFD生成响应DTO
 */
@Data
public class OfdGenerateResponse {

    /**
     * 是否成功
     */
    @Schema(description = "是否成功")
    private Boolean success;

    /**
     * 是否成功(为空时视为失败)
     */
    public boolean isSuccess() {
        // The null check comes first so a response created without a flag reads as failed instead
        // of throwing on unboxing.
        return success != null && success;
    }

    /**
     * 文档ID
     */
    @Schema(description = "文档ID")
    private String documentId;

    /**
     * OFD文件保存路径
     */
    @Schema(description = "OFD文件保存路径")
    private String savePath;

    /**
     * OFD文件Base64编码
     */
    @Schema(description = "OFD文件Base64编码")
    private String ofdBase64;

    /**
     * OFD文件字节数据
     */
    @Schema(description = "OFD文件字节数据")
    private byte[] ofdBytes;

    /**
     * OFD文件名
     */
    @Schema(description = "OFD文件名")
    private String fileName;

    /**
     * OFD页数
     */
    @Schema(description = "OFD页数")
    private Integer pageCount;

    /**
     * 错误信息
     */
    @Schema(description = "错误信息")
    private String errorMessage;

    /**
     * 创建失败响应
     */
    public static OfdGenerateResponse fail(String documentId, String errorMessage) {
        // Only the flag, document ID and message are set, so savePath, ofdBytes, ofdBase64 and
        // pageCount stay null.
        OfdGenerateResponse response = new OfdGenerateResponse();
        response.setSuccess(false);
        response.setDocumentId(documentId);
        response.setErrorMessage(errorMessage);
        return response;
    }

    /**
     * 创建成功响应(文件保存)
     */
    public static OfdGenerateResponse successWithFile(String documentId, String savePath, String fileName, Integer pageCount) {
        // ofdBytes and ofdBase64 are left null, so callers get the file through savePath.
        OfdGenerateResponse response = new OfdGenerateResponse();
        response.setSuccess(true);
        response.setDocumentId(documentId);
        response.setSavePath(savePath);
        response.setFileName(fileName);
        response.setPageCount(pageCount);
        return response;
    }

    /**
     * 创建成功响应(字节)
     */
    public static OfdGenerateResponse successWithBytes(String documentId, byte[] ofdBytes, String fileName, String ofdBase64) {
        // ofdBase64 is stored as given rather than derived from ofdBytes here, and savePath and
        // pageCount stay null.
        OfdGenerateResponse response = new OfdGenerateResponse();
        response.setSuccess(true);
        response.setDocumentId(documentId);
        response.setOfdBytes(ofdBytes);
        response.setFileName(fileName);
        response.setOfdBase64(ofdBase64);
        return response;
    }
}
