/*
 * Holds the outcome of one OFD processing run and is normally built through the static factories.
 * A success records where and how the result file was stored, plus an optional SM4 key and SM3
 * hash. A failure records only the message.
 */
package com.weldanex.task.collect.processor;

import lombok.Data;

/**
 * OFD处理结果
 * <p>
 * 包含处理结果文件的存储信息和SM4密钥信息
 *
 */
@Data
@lombok.Builder
public class OfdProcessResult {

    /**
     * 是否处理成功
     */
    private boolean success;

    /**
     * 存储类型
     */
    private String storageType;

    /**
     * 结果文件URL
     */
    private String resultFileUrl;

    /**
     * 结果文件名
     */
    private String resultFileName;

    /**
     * 结果文件大小（字节）
     */
    private Long resultFileSize;

    /**
     * 总页数
     */
    private Integer totalPages;

    /**
     * SM4密钥（Hex编码）
     */
    private String sm4KeyHex;

    /**
     * SM3哈希值
     */
    private String sm3Hash;

    /**
     * 错误信息（失败时）
     */
    private String errorMessage;

    /**
     * 创建成功结果
     */
    public static OfdProcessResult ok(String storageType, String fileUrl, String fileName, Long fileSize, Integer totalPages) {
        // Delegates to the seven-argument form with null key and hash. A result without those
        // values therefore looks the same as one built with them left absent.
        return ok(storageType, fileUrl, fileName, fileSize, totalPages, null, null);
    }

    /**
     * 创建成功结果（包含SM4密钥信息）
     */
    public static OfdProcessResult ok(String storageType, String fileUrl, String fileName, Long fileSize, Integer totalPages, String sm4KeyHex, String sm3Hash) {
        // errorMessage is not set here and stays null. success is forced to true even when fileUrl
        // or the other values are null.
        return OfdProcessResult.builder()
                .success(true)
                .storageType(storageType)
                .resultFileUrl(fileUrl)
                .resultFileName(fileName)
                .resultFileSize(fileSize)
                .totalPages(totalPages)
                .sm4KeyHex(sm4KeyHex)
                .sm3Hash(sm3Hash)
                .build();
    }

    /**
     * 创建失败结果
     */
    public static OfdProcessResult fail(String errorMessage) {
        // Only success and errorMessage are set, so storage, size, page count, key and hash stay
        // null. Callers must check success before reading them.
        return OfdProcessResult.builder()
                .success(false)
                .errorMessage(errorMessage)
                .build();
    }
}
