/*
 * Finds the candidate files in a monitored directory and locates a JSON file that shares a source
 * file's base name. scanDirectory walks the whole tree and keeps regular files that pass
 * matchPattern. With no pattern, JSON files are left out of the results. findAssociatedJsonFile is
 * independent of scanning and only probes the filesystem.
 */
package com.weldanex.task.monitor;

import com.weldanex.task.convert.mapper.MonitorDirectoryMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 目录扫描服务
 * 扫描监控目录获取匹配的文件列表
 */
@Service
public class DirectoryScanService {

    private static final Logger log = LoggerFactory.getLogger(DirectoryScanService.class);

    private final MonitorDirectoryMapper monitorDirectoryMapper;

    public DirectoryScanService(MonitorDirectoryMapper monitorDirectoryMapper) {
        this.monitorDirectoryMapper = monitorDirectoryMapper;
    }

    /**
     * 扫描目录获取文件列表
     * @param directoryPath 目录路径
     * @param filePattern 文件名模式（如 *.docx, *.pdf）
     * @return 匹配的文件列表
     */
    public List<File> scanDirectory(String directoryPath, String filePattern) {
        List<File> matchedFiles = new ArrayList<>();
        Path dir = Path.of(directoryPath);

        // A missing path, or a path that is not a directory, yields an empty list rather than an
        // exception.
        if (!Files.exists(dir) || !Files.isDirectory(dir)) {
            log.warn("[\u95bb\u254a\u5596\u7f0d\u5d89\u5e4d\u9850\uff45\u4f0e] \u95bb\u254a\u5596\u7f0d\u5d86\u7a09\u5ba5\u546f\u6460\u95b8\ufe3a\u528d\u9368\u3126\u7a09\u5ba5\u55d8\u0426\u95bb\u254a\u5596\u7f0d? {}", directoryPath);
            return matchedFiles;
        }

        // Files.walk descends every level, and try-with-resources closes the stream. If the walk
        // fails midway, the files added so far are still returned.
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.filter(Files::isRegularFile)
                 .filter(p -> matchPattern(p.getFileName().toString(), filePattern))
                 .forEach(p -> matchedFiles.add(p.toFile()));
        } catch (Exception e) {
            log.error("[\u95bb\u254a\u5596\u7f0d\u5d89\u5e4d\u9850\uff45\u4f0e] \u95b9\u6bbf\u5045\u5bee\u5757\u60c4\u9854\u80a9\u79ff\u7035\ue1bc\u5038\u9416? path={}", directoryPath, e);
        }

        log.info("[\u95bb\u254a\u5596\u7f0d\u5d89\u5e4d\u9850\uff45\u4f0e] \u95b9\u6bbf\u5045\u5bee\u8de8\u20ac\u7470\u672c\u9368? path={}, matched={}", directoryPath, matchedFiles.size());
        return matchedFiles;
    }

    /**
     * 根据文件名模式匹配
     */
    private boolean matchPattern(String fileName, String pattern) {
        // A null, empty or "*" pattern accepts everything except names ending ".json" or ".JSON";
        // a mixed case such as ".Json" is still accepted.
        if (pattern == null || pattern.isEmpty() || "*".equals(pattern)) {
            return !fileName.endsWith(".json") && !fileName.endsWith(".JSON");
        }
        // 支持 *.ext 格式
        if (pattern.startsWith("*.")) {
            // For example, "*.PDF" gives ext "PDF" and matches "report.pdf" case-insensitively.
            // Any other form, such as "a*.txt", must equal the name exactly.
            String ext = pattern.substring(2);
            return fileName.toLowerCase().endsWith("." + ext.toLowerCase());
        }
        return fileName.equals(pattern);
    }

    /**
     * 查找同名JSON文件
     * @param sourceFile 源文件
     * @return JSON文件，不存在返回null
     */
    public File findAssociatedJsonFile(File sourceFile) {
        String sourcePath = sourceFile.getAbsolutePath();
        int dotIndex = sourcePath.lastIndexOf('.');
        // 只把文件名中的点视为扩展名分隔符
        if (dotIndex <= sourcePath.lastIndexOf(File.separatorChar)) {
            dotIndex = -1;
        }
        String jsonPath = dotIndex > 0 ? sourcePath.substring(0, dotIndex) + ".json" : sourcePath + ".json";
        File jsonFile = new File(jsonPath);
        if (jsonFile.exists() && jsonFile.isFile()) {
            return jsonFile;
        }
        // 也尝试 .JSON
        String jsonPathUpper = dotIndex > 0 ? sourcePath.substring(0, dotIndex) + ".JSON" : sourcePath + ".JSON";
        jsonFile = new File(jsonPathUpper);
        if (jsonFile.exists() && jsonFile.isFile()) {
            return jsonFile;
        }
        return null;
    }
}
