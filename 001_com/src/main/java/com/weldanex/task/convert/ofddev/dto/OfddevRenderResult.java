/*
 * Carries a render outcome: factories mark success with the output bytes, size, path and format,
 * or mark failure with only an error message. The package-access all-args constructor leaves the
 * builder and these factories for callers outside the package.
 */
package com.weldanex.task.convert.ofddev.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * 渲染结果
 * <p>
 * 封装渲染输出结果（文件 Base64、路径、大小等）
 * </p>
 */
@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class OfddevRenderResult {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 文件 Base64 编码
     */
    private String fileBase64;

    /**
     * 文件字节数组
     */
    private byte[] fileBytes;

    /**
     * 文件大小（字节）
     */
    private long fileSize;

    /**
     * 输出文件路径
     */
    private String filePath;

    /**
     * 输出格式
     */
    private String outputFormat;

    /**
     * 错误信息
     */
    private String errorMessage;

    /**
     * 创建成功结果
     */
    public static OfddevRenderResult success(String fileBase64, byte[] fileBytes, long fileSize, String outputFormat, String filePath) {
        // fileSize is taken as passed and not checked against fileBytes, so callers must keep the
        // two consistent.
        return OfddevRenderResult.builder()
                .success(true)
                .fileBase64(fileBase64)
                .fileBytes(fileBytes)
                .fileSize(fileSize)
                .outputFormat(outputFormat)
                .filePath(filePath)
                .build();
    }

    /**
     * 创建成功结果（由字节数组计算文件大小）
     */
    public static OfddevRenderResult success(byte[] fileBytes, String filePath, String outputFormat) {
        // Size comes from the array length, so 2048 bytes gives 2048 and a null array gives 0;
        // fileBase64 stays null.
        return OfddevRenderResult.builder()
                .success(true)
                .fileBytes(fileBytes)
                .fileSize(fileBytes != null ? fileBytes.length : 0L)
                .filePath(filePath)
                .outputFormat(outputFormat)
                .build();
    }

    /**
     * 创建失败结果
     */
    public static OfddevRenderResult fail(String errorMessage) {
        // Only the message is set; bytes and path stay null and size stays 0.
        return OfddevRenderResult.builder()
                .success(false)
                .errorMessage(errorMessage)
                .build();
    }
}
