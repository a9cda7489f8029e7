package com.weldanex.task.collect.context;

import lombok.Builder;
import lombok.Data;

/**
 * 资料收集结果对象。
 */
@Data
@Builder
public class CollectResult {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * OFD 归档文档唯一标识
     */
    private String docId;

    /**
     * OFD文件存储路径
     */
    private String ofdFilePath;

    /**
     * OFD文件名
     */
    private String ofdFileName;

    /**
     * OFD文件大小（字节）
     */
    private Long ofdFileSize;

    /**
     * OFD文件页数
     */
    private Integer ofdPageCount;

    /**
     * 错误信息
     */
    private String errorMessage;

    /**
     * 索引 ID
     */
    private String indexId;

    /**
     * 创建成功结果
     *
     * @param docId        OFD 文档唯一标识
     * @param ofdFilePath  OFD 文件路径
     * @param ofdFileName  OFD 文件名
     * @param ofdFileSize  文件大小
     * @param ofdPageCount 页数
     * @param indexId      索引 ID
     * @return CollectResult
     */
    public static CollectResult ok(String docId, String ofdFilePath, String ofdFileName,
                                   Long ofdFileSize, Integer ofdPageCount, String indexId) {
        // Every field is filled, success is true and errorMessage stays null, so callers can
        // branch on success alone; any argument may still be null, since nothing here checks them.
        return CollectResult.builder()
                .success(true)
                .docId(docId)
                .ofdFilePath(ofdFilePath)
                .ofdFileName(ofdFileName)
                .ofdFileSize(ofdFileSize)
                .ofdPageCount(ofdPageCount)
                .indexId(indexId)
                .build();
    }

    /**
     * 创建失败结果
     *
     * @param errorMessage 错误信息
     * @return CollectResult
     */
    public static CollectResult fail(String errorMessage) {
        // Only success and errorMessage are set; docId, file path, name, size, page count and
        // indexId all stay null on a failure result.
        return CollectResult.builder()
                .success(false)
                .errorMessage(errorMessage)
                .build();
    }
}
