package com.weldanex.storage.core;

import com.weldanex.storage.dto.StorageUploadResult;

import java.io.InputStream;

/**
 * 统一存储服务。
 *
 * <p>存储路径（storagePath）由 upload 返回，下载/删除时原样传回；med-process 等服务之间也以该路径互传文件。
 */
public interface StorageService {

    /**
     * 归档上传：SM4 加密存储（密钥随结果返回），非临时。
     * 等同 {@code upload(key, in, true, false)}。
     */
    default StorageUploadResult upload(String key, InputStream in) {
        // Archive uploads are encrypted. Callers must keep the returned sm4KeyHex, or the file
        // cannot be read back.
        return upload(key, in, true, false);
    }

    /**
     * 上传。
     *
     * @param key     文件名或相对路径（含目录时按原样作为路径，否则生成 日期/唯一名）
     * @param in      内容
     * @param encrypt 是否 SM4 加密存储（加密时返回 sm4KeyHex）
     * @param temp    是否存入临时区（源文件暂存，按 TTL 过期）
     */
    StorageUploadResult upload(String key, InputStream in, boolean encrypt, boolean temp);

    /**
     * 下载；sm4KeyHex 非空时按其解密。
     */
    default InputStream download(String storagePath, String sm4KeyHex) {
        // This does not verify. With a null key, the stored bytes come back as they are.
        return download(storagePath, sm4KeyHex, false);
    }

    /**
     * 下载；verify=true 时按上传时记录的 SM3 校验内容，无记录或不一致时抛出异常。
     */
    InputStream download(String storagePath, String sm4KeyHex, boolean verify);

    /**
     * 删除；文件不存在时返回 false。
     */
    boolean delete(String storagePath);
}
