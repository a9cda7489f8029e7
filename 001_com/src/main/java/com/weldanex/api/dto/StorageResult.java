/*
 * Storage part of the document, mirroring an upload result: medium type, stored path, size, the
 * SM4 key needed to read encrypted content, and the SM3 hash.
 */
package com.weldanex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 存储结果
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class StorageResult {

    private String storageType;

    private String storagePath;

    private Long fileSize;

    /** SM4 解密密钥（Hex，未加密时为空） */
    private String sm4KeyHex;

    /** SM3 文件哈希 */
    private String sm3Hash;
}
