/*
 * Reads and rewrites OFD packages as zip archives. Single entries are read from a file or a byte
 * array. Edits unzip every entry into an ordered map, replace or add entries, and zip the map
 * again into a new byte array. Directory entries are dropped on unzip, so a rewritten package
 * holds files only.
 */
package com.yh.zenrovo.template.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * ofd（zip）包的读写
 */
public class OfdArchiveUtils {

    /**
     * 读取包中的一项，没有时为null
     */
    public static byte[] readEntry(File file, String name) throws IOException {
        // ZipFile looks the entry up by name without reading the others, and both the file and the
        // entry stream are closed on return.
        try (ZipFile zipFile = new ZipFile(file)) {
            ZipEntry entry = zipFile.getEntry(name);
            if (null == entry) {
                return null;
            }
            try (InputStream in = zipFile.getInputStream(entry)) {
                return in.readAllBytes();
            }
        }
    }

    /**
     * Unzips the whole archive to find one entry; a directory name or an absent name gives null.
     */
    public static byte[] readEntry(byte[] zip, String name) throws IOException {
        return unzip(zip).get(name);
    }

    public static boolean hasEntry(File file, String name) throws IOException {
        try (ZipFile zipFile = new ZipFile(file)) {
            return null != zipFile.getEntry(name);
        }
    }

    /**
     * 包中各项：名称 -&gt; 内容（按包中顺序）
     */
    public static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while (null != (entry = in.getNextEntry())) {
                // Directory entries are skipped. A repeated file name keeps the last content but
                // stays at its first position in the LinkedHashMap.
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), in.readAllBytes());
                }
            }
        }
        return entries;
    }

    /**
     * 写出 zip，不关闭输出流
     */
    public static void writeZip(Map<String, byte[]> entries, OutputStream out) throws IOException {
        // The ZipOutputStream is left open because closing it would close the caller's stream;
        // finish writes the central directory instead.
        ZipOutputStream zip = new ZipOutputStream(out);
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            zip.putNextEntry(new ZipEntry(entry.getKey()));
            zip.write(entry.getValue());
            zip.closeEntry();
        }
        zip.finish();
        zip.flush();
    }

    /**
     * 新增或替换包中的项，返回新的包
     */
    public static byte[] putEntries(byte[] zip, Map<String, byte[]> entries) throws IOException {
        // A replaced entry keeps its original position, and new entries are appended in the
        // iteration order of the given map.
        Map<String, byte[]> all = unzip(zip);
        all.putAll(entries);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeZip(all, out);
        return out.toByteArray();
    }

    public static byte[] putEntry(byte[] zip, String name, String content) throws IOException {
        // content is encoded as UTF-8, and a null content fails before the archive is read.
        return putEntries(zip, Map.of(name, content.getBytes(StandardCharsets.UTF_8)));
    }
}
