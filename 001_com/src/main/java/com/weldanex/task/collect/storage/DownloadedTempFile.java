package com.weldanex.task.collect.storage;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * URL 下载到临时存储的结果
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DownloadedTempFile {

    /** 临时存储路径（tempKey） */
    private String storagePath;

    /** 文件名（取自地址末段，无则 download.{suffix}） */
    private String fileName;

    /** 文件大小（字节） */
    private Long fileSize;

    /** 文件 MD5（小写 hex） */
    private String md5;
}
