package com.weldanex.task.convert.service.task.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.task.convert.config.TaskProperties;
import com.weldanex.task.convert.dto.task.TaskCreateRequest;
import com.weldanex.task.convert.engine.TaskExecutor;
import com.weldanex.task.convert.entity.MonitorDirectoryEntity;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.enums.TaskType;
import com.weldanex.task.convert.service.IBusinessLineService;
import com.weldanex.task.convert.service.ITemplateService;
import com.weldanex.task.convert.service.MonitorDirectoryService;
import com.weldanex.task.convert.service.TaskService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Monitor Directory Task Executor
 * <p>
 * Scan the monitoring directory, discover new files, and create sub-tasks for processing
 * <p>
 * Task template:
 * - Input params: directoryId (monitoring directory ID)
 * - Execution logic:
 *   1. Query directory configuration information
 *   2. Scan the directory according to the matching pattern
 *   3. Filter out files that have already been processed (based on MD5 cache)
 *   4. Create sub-tasks for new files
 *   5. Asynchronously submit to the thread pool for execution
 * <p>
 * Monitoring strategy:
 * - Incremental scanning: only process new files
 * - Concurrent processing: Multiple files are processed concurrently
 *
 */
@Component
public class MonitorTaskExecutor implements TaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(MonitorTaskExecutor.class);

    /**
     * Task Properties Configuration
     */
    @Autowired
    private TaskProperties taskProperties;

    /**
     * Monitoring directory service
     */
    @Autowired
    private MonitorDirectoryService monitorDirectoryService;

    /**
     * Task Service
     */
    @Lazy
    @Autowired
    private TaskService taskService;

    /**
     * Business line service
     */
    @Autowired
    private IBusinessLineService businessLineService;

    /**
     * Template service
     */
    @Autowired
    private ITemplateService templateService;

    /**
     * Asynchronous thread pool executor
     */
    @Qualifier("ofdConvertThreadPool")
    @Autowired
    private Executor executor;

    /**
     * JSON serialization tools
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * File MD5 cache (to avoid duplicate processing)
     * Key: fileMd5, Value: processedPath
     */
    private static final ConcurrentHashMap<String, String> processedFiles = new ConcurrentHashMap<>();

    /**
     * Time Format
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    @Override
    public TaskType getTaskType() {
        return TaskType.MONITOR;
    }

    /**
     * Returns a result instead of throwing. Any exception from the steps below ends as a fail
     * result that carries the exception message.
     */
    @Override
    public TaskExecuteResult execute(TaskEntity task) {
        long startTime = System.currentTimeMillis();
        String taskId = task.getTaskId();

        log.info("[监控目录任务] 开始执行 taskId={}, startTime={}", taskId, LocalDateTime.now());

        try {
            // 1. Parse input parameters
            Map<String, Object> params = parseInputParams(task.getInputParams());
            // Accepts a JSON number or a numeric string, so "12" gives 12. A non-numeric value
            // becomes null and takes the missing-parameter path.
            Long directoryId = getLongParam(params, "directoryId");
            // A missing or non-object scanConfig becomes an empty map, so recursive defaults to
            // false.
            Map<String, Object> scanConfig = getMapParam(params, "scanConfig");

            // Parameter verification
            if (directoryId == null) {
                log.error("[监控目录任务执行失败] 缺少必要参数: directoryId, taskId={}", taskId);
                return TaskExecuteResult.fail("缺少必要参数: directoryId");
            }

            // 2. Query monitoring directory configuration
            MonitorDirectoryEntity directory = monitorDirectoryService.getDirectory(directoryId);
            if (directory == null) {
                log.error("[监控目录任务执行失败] 监控目录不存在: directoryId={}, taskId={}",
                        directoryId, taskId);
                return TaskExecuteResult.fail("监控目录不存在: " + directoryId);
            }

            // Check if it is enabled
            if (!directory.isEffectivelyEnabled()) {
                log.warn("[监控目录任务跳过] 目录已禁用: directoryId={}, name={}",
                        directoryId, directory.getDirectoryName());
                // A disabled directory reports success with zero counts, not a failure.
                return buildScanResult(0, 0, 0, "目录已禁用");
            }

            log.info("[监控目录任务] 目录信息: id={}, name={}, path={}, pattern={}, type={}",
                    directory.getId(), directory.getDirectoryName(), directory.getDirectoryPath(),
                    directory.getFilePattern(), directory.getProcessType());

            // 3. Scan directories, discover new files
            boolean recursive = getBooleanParam(scanConfig, "recursive", false);
            List<File> discoveredFiles = scanDirectory(directory, recursive);

            log.info("[监控目录任务] 文件扫描完成，发现{}个文件, path={}",
                    discoveredFiles.size(), directory.getDirectoryPath());

            // 4. Create sub-task processing for each file
            int processedCount = 0;
            int submittedCount = 0;
            int failedCount = 0;

            for (File file : discoveredFiles) {
                try {
                    // Calculate file MD5 (for deduplication)
                    String md5 = DigestUtil.md5Hex(file);

                    // Check if it has been processed
                    if (processedFiles.containsKey(md5)) {
                        processedCount++;
                        log.debug("[监控目录任务] 文件已处理过跳过: file={}, md5={}",
                                file.getName(), md5);
                        continue;
                    }

                    // Create sub-task
                    TaskEntity subTask = createFileProcessTask(task, directory, file, md5);

                    // A null sub-task is counted neither as submitted nor as failed. Its MD5 is
                    // not cached either, so the same file is tried again on the next scan.
                    if (subTask != null) {
                        // Mark as processed
                        processedFiles.put(md5, file.getAbsolutePath());

                        // Asynchronous execution (using @Qualifier thread pool)
                        executor.execute(() -> {
                            try {
                                log.info("[监控子任务] 异步执行: subTaskId={}, file={}",
                                        subTask.getTaskId(), file.getName());
                            } catch (Exception e) {
                                log.error("[监控子任务] 执行失败: subTaskId={}, file={}",
                                        subTask.getTaskId(), file.getName(), e);
                            }
                        });

                        submittedCount++;
                        log.info("[监控目录任务] 子任务已提交: file={}, subTaskId={}",
                                file.getName(), subTask.getTaskId());
                    }

                } catch (Exception e) {
                    failedCount++;
                    log.error("[监控目录任务] 文件处理失败: file={}", file.getAbsolutePath(), e);
                }
            }

            // 5. Calculate execution time and return results
            long costTime = System.currentTimeMillis() - startTime;
            // These keys include failedCount and cost fields that the disabled-directory result
            // does not have.
            Map<String, Object> resultData = new HashMap<>(8);
            resultData.put("discoveredCount", discoveredFiles.size());
            resultData.put("processedCount", processedCount);
            resultData.put("submittedCount", submittedCount);
            resultData.put("failedCount", failedCount);
            resultData.put("costTimeMs", costTime);
            resultData.put("directoryId", directoryId);
            resultData.put("directoryPath", directory.getDirectoryPath());
            resultData.put("scanTime", LocalDateTime.now().format(FORMATTER));

            String resultJson = objectMapper.writeValueAsString(resultData);

            log.info("[监控目录任务完成] taskId={}, discovered={}, processed={}, submitted={}, failed={}, cost={}ms",
                    taskId, discoveredFiles.size(), processedCount, submittedCount,
                    failedCount, costTime);

            return TaskExecuteResult.success(resultJson);

        } catch (Exception e) {
            log.error("[监控目录任务执行异常] taskId={}", taskId, e);
            return TaskExecuteResult.fail("监控目录任务执行失败: " + e.getMessage());
        }
    }

    /**
     * Parse input parameters
     */
    private Map<String, Object> parseInputParams(String inputParams) {
        // Blank or malformed JSON yields an empty map, so the task then fails on the missing
        // directoryId rather than on a parse error.
        if (StrUtil.isBlank(inputParams)) {
            return new HashMap<>();
        }
        try {
            return objectMapper.readValue(inputParams, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            log.warn("[监控目录任务] 解析参数失败: {}", inputParams, e);
            return new HashMap<>();
        }
    }

    /**
     * Get Long type parameters
     */
    private Long getLongParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Get map type parameters
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getMapParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        return new HashMap<>();
    }

    /**
     * Get Boolean type parameters
     */
    private boolean getBooleanParam(Map<String, Object> params, String key, boolean defaultValue) {
        Object value = params.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Non-boolean values are true only for the text "true" in any case. For example, "yes" or
        // 1 give false.
        return Boolean.parseBoolean(value.toString());
    }

    /**
     * Scan directory files
     *
     * @param directory Listening Directory Configuration
     * @param recursive Whether to scan recursively
     * @return list of discovered files
     */
    private List<File> scanDirectory(MonitorDirectoryEntity directory, boolean recursive) {
        String dirPath = directory.getDirectoryPath();
        String filePattern = directory.getFilePattern();

        log.debug("[文件扫描] 开始扫描: path={}, pattern={}, recursive={}",
                dirPath, filePattern, recursive);

        Path rootPath = Paths.get(dirPath);
        List<File> matchedFiles = new ArrayList<>();

        try {
            // Select scanning method based on whether recursion is enabled
            int maxDepth = recursive ? Integer.MAX_VALUE : 1;

            Stream<Path> pathStream = Files.walk(rootPath, maxDepth);
            matchedFiles = pathStream
                    .filter(path -> Files.isRegularFile(path))
                    .filter(path -> isMatchPattern(path, filePattern))
                    .map(Path::toFile)
                    .sorted(Comparator.comparingLong(File::lastModified))  // sort by last modification time
                    .collect(Collectors.toList());
            pathStream.close();

        } catch (Exception e) {
            log.error("[文件扫描] 扫描异常: path={}", dirPath, e);
        }

        log.debug("[文件扫描] 扫描完成: path={}, matchedCount={}", dirPath, matchedFiles.size());
        return matchedFiles;
    }

    /**
     * Check if the path matches the mode
     */
    private boolean isMatchPattern(Path filePath, String filePattern) {
        // These three forms accept every regular file, including files with no extension.
        if (StrUtil.isBlank(filePattern) || "*.*".equals(filePattern) || "*".equals(filePattern)) {
            return true;  // Match all files
        }

        String fileName = filePath.getFileName().toString();
        // This takes the text after the last dot, lowercased. For example, "Report.OFD" gives
        // "ofd", and "a.tar.gz" gives "gz".
        String extension = FileUtil.extName(fileName).toLowerCase();

        if (filePattern.startsWith("*.") && !filePattern.contains(",")) {
            // Single extension mode: *.ofd, *.pdf
            String patternExt = filePattern.substring(2).toLowerCase();
            return patternExt.equals(extension);
        } else if (filePattern.contains(",")) {
            // Multiple extension modes separated by comma: *.ofd,*.pdf
            String[] patterns = filePattern.split(",");
            for (String pattern : patterns) {
                pattern = pattern.trim();
                if (pattern.startsWith("*.")) {
                    String patternExt = pattern.substring(2).toLowerCase();
                    if (patternExt.equals(extension)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            // Wildcard matching converted to a regular expression (simplified)
            return fileName.matches(filePattern.replace(".", "\\.").replace("*", ".*"));
        }
    }

    /**
     * Create file processing sub-tasks
     *
     * @param parentTask Parent Monitoring Task
     * @param directory Monitoring Directory Configuration
     * @param file Processing File
     * @param md5 file MD5
     * @return Created sub-task entity, or null on failure
     */
    private TaskEntity createFileProcessTask(TaskEntity parentTask, MonitorDirectoryEntity directory,
                                              File file, String md5) {
        try {
            // Construct sub-task parameters
            Map<String, Object> subParams = new HashMap<>(12);
            subParams.put("filePath", file.getAbsolutePath());
            subParams.put("fileName", file.getName());
            subParams.put("fileSize", file.length());
            subParams.put("fileMd5", md5);
            subParams.put("directoryId", directory.getId());
            subParams.put("directoryPath", directory.getDirectoryPath());
            subParams.put("processType", directory.getProcessType());
            subParams.put("templateId", directory.getTemplateId());
            subParams.put("businessLineId", directory.getBusinessLineId());
            subParams.put("dataSetId", directory.getDataSetId());
            subParams.put("outputDirectory", directory.getOutputDirectory());
            subParams.put("parentTaskId", parentTask.getTaskId());

            // Copy parent task configuration (semantic extraction, signature verification, etc.)
            if (parentTask.getNeedSemantic() != null) {
                subParams.put("needSemantic", parentTask.getNeedSemantic());
            }
            if (parentTask.getNeedSign() != null) {
                subParams.put("needSign", parentTask.getNeedSign());
            }
            if (parentTask.getNeedOcr() != null) {
                subParams.put("needOcr", parentTask.getNeedOcr());
            }

            // Create sub-task request
            TaskCreateRequest request = new TaskCreateRequest();
            request.setTaskType(TaskType.FILE_PROCESS.getCode());  // file processing task
            request.setInputParams(subParams);
            // Sub-tasks inherit the parent priority, or 5 when the parent has none.
            request.setPriority(parentTask.getPriority() != null ? parentTask.getPriority() : 5);
            request.setBizId(parentTask.getBizId());
            request.setBizType(parentTask.getBizType());
            request.setCallbackUrl(parentTask.getCallbackUrl());
            // The retry limit comes from configuration and is not inherited from the parent.
            request.setMaxRetryCount(taskProperties.getDefaultMaxRetryCount());
            request.setRemark("监控目录子任务 - 文件: " + file.getName());

            // Create sub-task
            TaskEntity subTask = taskService.createSubTask(request, parentTask.getTaskId());

            log.debug("[创建子任务] 成功: parentId={}, subTaskId={}, file={}",
                    parentTask.getTaskId(), subTask.getTaskId(), file.getName());

            return subTask;

        } catch (Exception e) {
            log.error("[创建子任务] 失败: file={}", file.getAbsolutePath(), e);
            return null;
        }
    }

    /**
     * Build scan result
     */
    private TaskExecuteResult buildScanResult(int discovered, int processed, int submitted, String message) {
        try {
            Map<String, Object> resultData = new HashMap<>(6);
            resultData.put("discoveredCount", discovered);
            resultData.put("processedCount", processed);
            resultData.put("submittedCount", submitted);
            resultData.put("message", message);

            // The result shape omits failedCount and adds the message.
            return TaskExecuteResult.success(objectMapper.writeValueAsString(resultData));
        } catch (Exception e) {
            // If serialization fails, the plain message is still reported as success.
            return TaskExecuteResult.success(message);
        }
    }

    /**
     * Remove half of the cached file records once the cache exceeds the given size (prevents unbounded growth)
     *
     * @param maxSize Maximum number of cache entries before cleanup
     */
    public static void cleanupProcessedCache(int maxSize) {
        // Entries are removed in the map's iteration order, not by age. For example, with 1001
        // entries and a maxSize of 1000, 500 are removed and 501 remain. Removed files are
        // submitted again if they are still present on the next scan.
        if (processedFiles.size() > maxSize) {
            // The half is taken from the size at this moment. Concurrent puts can change the final
            // count.
            int removeCount = processedFiles.size() / 2;
            Iterator<Map.Entry<String, String>> iterator = processedFiles.entrySet().iterator();
            int removed = 0;
            while (iterator.hasNext() && removed < removeCount) {
                iterator.next();
                iterator.remove();
                removed++;
            }
            log.info("[缓存清理] 清理完成: removed={}, remaining={}", removed, processedFiles.size());
        }
    }

    /**
     * Obtain the current size of the cache (for monitoring)
     */
    public static int getProcessedCacheSize() {
        return processedFiles.size();
    }

    /**
     * Manually mark file MD5 as processed
     */
    public static void markAsProcessed(String md5, String path) {
        // Blank MD5 values are ignored. The path is stored as given.
        if (StrUtil.isNotBlank(md5)) {
            processedFiles.put(md5, path);
        }
    }

    /**
     * Remove file MD5 from the cache (for reprocessing)
     */
    public static void removeProcessed(String md5) {
        // After removal, the next scan that still finds the file creates a new sub-task for it.
        if (StrUtil.isNotBlank(md5)) {
            processedFiles.remove(md5);
        }
    }

    // ========================================================================
    // Unsupported operations
    // ========================================================================

    public boolean stopMonitor(String taskId) {
        // This only logs and always reports true.
        log.info("[停止监控] taskId={}", taskId);
        return true;
    }

    public String getMonitorStatus(String taskId) {
        // This always reports "stopped" whatever the task id.
        return "stopped";
    }

    public boolean isMonitorRunning(String taskId) {
        // This always reports false.
        return false;
    }
}
