/*
 * Unpacks an archive held in memory into a map from entry name to entry bytes by delegating to
 * OfdArchiveUtils.unzip; any IOException passes to the caller.
 */
package com.weldanex.task.template;

import com.yh.zenrovo.template.util.OfdArchiveUtils;

import java.io.IOException;
import java.util.Map;

/**
 * 压缩包工具
 */
public class ZipUtil {

    /**
     * 压缩包中各文件：名称 -> 内容
     */
    public static Map<String, byte[]> getZipFileMap(byte[] zipBytes) throws IOException {
        return OfdArchiveUtils.unzip(zipBytes);
    }
}
