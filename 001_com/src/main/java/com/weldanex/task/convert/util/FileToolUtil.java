/*
 * Static helpers write an input stream to a local file and choose a free path by appending or
 * incrementing a "(n)" counter. Both saveToLocal overloads are synchronized on the class, so only
 * one save runs at a time across threads. existRename probes the file system again and again until
 * it finds a path that does not exist.
 */
package com.weldanex.task.convert.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.IdUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileToolUtil {

    private static final Logger log = LoggerFactory.getLogger(FileToolUtil.class);

    /**
     * If the target cannot be opened, a RuntimeException is thrown before either stream is
     * touched, so the caller still holds the open input stream.
     */
    public static synchronized void saveToLocal(InputStream in, String path) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            log.error("文件路径不存在", e);
            throw new RuntimeException("文件路径不存在");
        }
        // Close errors for both streams are only printed, never thrown, so a successful copy
        // returns normally.
        IoUtil.copy(in, out);
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static synchronized String saveToLocal(InputStream in, String ext, String dstParent) {
        FileOutputStream out = null;
        // The name is a 32-character dash-less UUID joined with "/", so dstParent "/out" and ext
        // "pdf" give "/out/<uuid>.pdf". The parent directory must already exist.
        String uuid = IdUtil.simpleUUID();
        String dst = dstParent + "/" + uuid + "." + ext;
        try {
            out = new FileOutputStream(dst);
        } catch (FileNotFoundException e) {
            log.error("文件路径不存在", e);
            throw new RuntimeException("文件路径不存在");
        }
        IoUtil.copy(in, out);
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dst;
    }

    /**
     * Each candidate path is checked again through recursion, so when both "a.txt" and "a(1).txt"
     * exist, the result is "a(2).txt". The first path that does not exist is returned.
     */
    public static String existRename(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return path;
        }
        String newPath;
        // Any existing path that is not a regular file, such as a directory, has its counter added
        // to the whole path instead of the main name.
        if (file.isFile()) {
            newPath = processFile(path);
        } else {
            newPath = processDir(path);
        }
        return existRename(newPath);
    }

    private static String processFile(String path) {
        String mainName = FileNameUtil.mainName(path);
        // 判断是否已经被标记过(),可能为(1).txt,(2).txt...
        if (mainName.matches(".*\\(\\d+\\)")) {
            int lastIndex = mainName.lastIndexOf("(");
            String substring = mainName.substring(lastIndex + 1, mainName.length() - 1);
            int i = Integer.parseInt(substring);
            i++;
            mainName = mainName.substring(0, lastIndex) + "(" + i + ")";
        } else {
            // 没被标记过,直接拼接
            mainName = mainName + "(" + "1" + ")";
        }
        // 得到同目录下,一级父目录的路径
        return FileUtil.getParent(path, 1) + "/" + mainName + "." + FileNameUtil.extName(path);
    }

    private static String processDir(String path) {
        // 判断是否已经被标记过(),可能为(1),(2)
        if (path.matches(".*\\(\\d+\\)")) {
            int lastIndex = path.lastIndexOf("(");
            String substring = path.substring(lastIndex + 1, path.length() - 1);
            int i = Integer.parseInt(substring);
            i++;
            path = path.substring(0, lastIndex) + "(" + i + ")";
        } else {
            // 没被标记过,直接拼接
            path = path + "(" + "1" + ")";
        }
        return path;
    }

}
