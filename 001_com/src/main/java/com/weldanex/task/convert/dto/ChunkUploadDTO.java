package com.weldanex.task.convert.dto;

import lombok.Data;

/**
 * 分片上传进度（IChunkUploadService.getUploadProgress 的返回类型；调用方尚未读取任何属性）
 */
@Data
public class ChunkUploadDTO {
}
