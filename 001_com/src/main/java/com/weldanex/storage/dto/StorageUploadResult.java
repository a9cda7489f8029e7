package com.weldanex.storage.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 存储上传结果
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class StorageUploadResult {

    /** 存储介质类型（本地磁盘: LOCAL） */
    private String storageType;

    /** 存储路径（相对存储根目录，下载/删除时原样传回） */
    private String storagePath;

    /** 原文件大小（字节） */
    private Long fileSize;

    /** SM4 密钥（Hex，未加密时为 null） */
    private String sm4KeyHex;

    /** 原文件 SM3 哈希（Hex） */
    private String sm3Hash;
}
