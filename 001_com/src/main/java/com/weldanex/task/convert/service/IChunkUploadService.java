package com.weldanex.task.convert.service;

import com.weldanex.task.convert.dto.ChunkMergeDTO;
import com.weldanex.task.convert.dto.ChunkUploadDTO;

import java.io.File;
import java.util.List;

/**
 * Upload state is looked up by a string ID. It is named uploadId in some methods and fileId in
 * others.
 */
public interface IChunkUploadService {

    /**
     * 初始化分片上传
     * @param fileName 文件名
     * @param fileSize 文件大小
     * @param chunkSize 分片大小（字节）
     * @param bizCode 业务代码
     * @return 上传ID
     */
    String initUpload(String fileName, Long fileSize, Integer chunkSize, String bizCode);

    /**
     * 上传分片（支持字节数组）
     * @param fileId 文件ID
     * @param chunkIndex 分片索引
     * @param chunkData 分片数据（字节数组）
     * @param bizCode 业务代码
     * @return 成功返回true，失败返回false
     */
    boolean uploadChunk(String fileId, Integer chunkIndex, byte[] chunkData, String bizCode);

    /**
     * 上传分片（包含文件参数）
     * @param fileId 文件ID
     * @param chunkIndex 分片索引
     * @param file 分片文件内容
     * @param fileName 文件名
     * @return 成功返回true，失败返回false
     */
    boolean uploadChunk(String fileId, Integer chunkIndex, File file, String fileName);

    /**
     * 获取上传进度
     * @param uploadId 上传ID
     * @return 进度信息
     */
    ChunkUploadDTO getUploadProgress(String uploadId);

    /**
     * 获取已上传的分片列表
     * @param uploadId 上传ID
     * @return 已上传的分片索引列表
     */
    List<Integer> getUploadedChunks(String uploadId);

    /**
     * 合并分片
     * @param fileId 文件ID
     * @param totalChunks 总分片数
     * @param fileName 文件名
     * @return 合并后的文件URI（用于ZL3引用）
     */
    ChunkMergeDTO mergeChunks(String fileId, Integer totalChunks, String fileName);

    /**
     * 取消上传
     * @param fileId 文件ID
     * @return 成功返回true
     */
    boolean cancelUpload(String fileId);

    /**
     * 检查文件是否已存在
     * @param fileName 文件名
     * @param fileSize 文件大小
     * @return 文件URI（如果存在），否则返回null
     */
    String checkFileExists(String fileName, Long fileSize);

    /**
     * 清理过期的上传记录
     */
    void cleanExpiredUploads();
}
