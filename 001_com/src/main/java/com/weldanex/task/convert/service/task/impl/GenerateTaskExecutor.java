/*
 * Runs a GENERATE task. It reads the task's JSON input parameters and requires a templateId and a
 * non-empty data map, then passes them to the fast-convert service's generateOfd call. The OFD
 * result is taken from the first usable response form, in this order: a server save path, raw
 * bytes, or a Base64 string. Bytes and Base64 content are written under a dated local output
 * directory. The outcome is a JSON summary, with file details attached when a path and size are
 * known; validation, API and processing errors become fail results instead of propagating.
 */
package com.weldanex.task.convert.service.task.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.task.convert.config.TaskProperties;
import com.weldanex.task.convert.dto.api.OfdGenerateRequest;
import com.weldanex.task.convert.dto.api.OfdGenerateResponse;
import com.weldanex.task.convert.engine.TaskExecutor;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.enums.TaskType;
import com.weldanex.task.convert.service.FastConvertApiService;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * OFD生成任务执行器
 * 执行OFD文件生成任务
 *
 * @see com.weldanex.task.convert.engine.TaskExecutor
 */
public class GenerateTaskExecutor implements TaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(GenerateTaskExecutor.class);

    @Autowired
    private TaskProperties taskProperties;

    @Autowired
    private FastConvertApiService fastConvertApiService;

    /**
     * One static mapper is shared by all instances; it parses the input parameters and serializes
     * the result summary.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 输出文件时间戳格式
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * OFD文件输出基础目录
     */
    private static final String OUTPUT_BASE_PATH = System.getProperty(
            "agent.youhong.template.outputPath", "./output");

    @Override
    public TaskType getTaskType() {
        return TaskType.GENERATE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public TaskExecuteResult execute(TaskEntity task) {
        // Start time for the costTimeMs field in the result, measured up to building the summary.
        long startTime = System.currentTimeMillis();
        String taskId = task.getTaskId();
        log.info("[OFD生成任务] 开始执行 taskId={}, startTime={}", taskId, LocalDateTime.now());

        try {
            // 1. 解析输入参数
            Map<String, Object> params = parseInputParams(task.getInputParams());
            // Null when the key is missing or the value is not numeric, so both cases fail the
            // check below.
            Long templateId = getLongParam(params, "templateId");
            // Unchecked cast: a non-object "data" value throws ClassCastException, and the outer
            // catch turns it into an exception fail result.
            Map<String, Object> data = (Map<String, Object>) params.get("data");
            String fileName = getStringParam(params, "fileName", null);
            // Defaults to true when absent; a string other than "true" (any case), such as "yes",
            // yields false.
            Boolean saveToServer = getBooleanParam(params, "saveToServer", true);

            // 2. 参数校验
            if (templateId == null) {
                log.error("[OFD生成任务执行失败] 缺少必要参数: templateId, taskId={}", taskId);
                return TaskExecuteResult.fail("缺少必要参数: templateId");
            }

            if (data == null || data.isEmpty()) {
                log.error("[OFD生成任务执行失败] 缺少必要参数: data不能为空, taskId={}", taskId);
                return TaskExecuteResult.fail("缺少必要参数: data不能为空");
            }

            log.info("[OFD生成任务] 生成参数: templateId={}, fileName={}, dataSize={}",
                    templateId, fileName, data.size());

            // 3. 构建生成请求
            OfdGenerateRequest request = buildGenerateRequest(templateId, data, fileName, saveToServer);

            // 4. 调用快速转换API进行OFD生成
            log.info("[OFD生成任务] 调用生成API: templateId={}", templateId);
            OfdGenerateResponse response = fastConvertApiService.generateOfd(request);

            // 5. 处理生成结果
            if (response == null || !response.isSuccess()) {
                // A null response is reported with a fixed message because there is no error text
                // to read from it.
                String errorMsg = response != null ? response.getErrorMessage() : "API调用返回为空";
                log.error("[OFD生成任务执行失败] API调用失败: error={}, taskId={}", errorMsg, taskId);
                return TaskExecuteResult.fail("OFD生成调用失败: " + errorMsg);
            }

            log.info("[OFD生成任务] API调用成功: documentId={}", response.getDocumentId());

            // 6. 处理文件存储
            String ofdFilePath = null;
            Long fileSize = null;
            String outputFileName = fileName;

            // The server path is used only when saveToServer is true and the path is not blank;
            // otherwise the code falls back to bytes, then Base64. If none applies, the path and
            // size stay null and a plain success is returned.
            if (saveToServer && StrUtil.isNotBlank(response.getSavePath())) {
                // 服务端存储模式：使用API返回的路径
                ofdFilePath = response.getSavePath();
                File ofdFile = new File(ofdFilePath);
                // When the returned path does not exist on this machine, the size stays null and
                // the requested fileName is kept, so no file is attached below.
                if (ofdFile.exists()) {
                    fileSize = ofdFile.length();
                    outputFileName = ofdFile.getName();
                }
            } else if (response.getOfdBytes() != null && response.getOfdBytes().length > 0) {
                // 字节数组返回模式：保存到本地
                outputFileName = generateOutputFileName(fileName);
                ofdFilePath = saveOfdToFile(response.getOfdBytes(), outputFileName);
                File ofdFile = new File(ofdFilePath);
                if (ofdFile.exists()) {
                    fileSize = ofdFile.length();
                }
            } else if (StrUtil.isNotBlank(response.getOfdBase64())) {
                // 从Base64解码并保存
                byte[] ofdBytes = Base64.getDecoder().decode(response.getOfdBase64());
                outputFileName = generateOutputFileName(fileName);
                ofdFilePath = saveOfdToFile(ofdBytes, outputFileName);
                File ofdFile = new File(ofdFilePath);
                if (ofdFile.exists()) {
                    fileSize = ofdFile.length();
                }
            }

            // 7. 构建输出结果
            long costTime = System.currentTimeMillis() - startTime;
            // Capacity 12 holds the ten entries below without resizing under the default load
            // factor.
            Map<String, Object> resultData = new HashMap<>(12);
            resultData.put("success", true);
            resultData.put("taskId", taskId);
            resultData.put("documentId", response.getDocumentId());
            resultData.put("templateId", templateId);
            resultData.put("ofdFilePath", ofdFilePath);
            resultData.put("ofdFileName", outputFileName);
            resultData.put("ofdFileSize", fileSize);
            resultData.put("costTimeMs", costTime);
            resultData.put("generateTime", LocalDateTime.now().format(FORMATTER));
            resultData.put("saveToServer", saveToServer);

            String resultJson = objectMapper.writeValueAsString(resultData);

            log.info("[OFD生成任务完成] taskId={}, documentId={}, filePath={}, size={}, cost={}ms",
                    taskId, response.getDocumentId(), ofdFilePath, fileSize, costTime);

            // 根据是否有文件路径返回不同的结果
            if (ofdFilePath != null && fileSize != null) {
                return TaskExecuteResult.successWithFile(resultJson, ofdFilePath, outputFileName, fileSize);
            } else {
                return TaskExecuteResult.success(resultJson);
            }

        } catch (Exception e) {
            log.error("[OFD生成任务执行异常] taskId={}", taskId, e);
            return TaskExecuteResult.fail("OFD生成任务执行异常: " + e.getMessage());
        }
    }

    /**
     * 构建OFD生成请求
     *
     * @param templateId   模板ID
     * @param data         填充数据
     * @param fileName     输出文件名
     * @param saveToServer 是否保存到服务端
     * @return OFD生成请求
     */
    private OfdGenerateRequest buildGenerateRequest(Long templateId, Map<String, Object> data,
                                                     String fileName, boolean saveToServer) {
        OfdGenerateRequest request = new OfdGenerateRequest();
        request.setTemplateId(templateId);
        request.setData(data);

        // 控制返回模式
        request.setReturnBase64(true);  // 也返回Base64，以便保存本地
        request.setSaveToServer(saveToServer);

        // The suffix check is case-sensitive: "report.ofd" becomes "report", but "report.OFD" is
        // sent unchanged.
        if (StrUtil.isNotBlank(fileName)) {
            // 移除.ofd后缀
            String cleanName = fileName.endsWith(".ofd") ? fileName.substring(0, fileName.length() - 4) : fileName;
            request.setFileName(cleanName);
        }

        log.debug("[OFD生成] 构建请求完成: templateId={}, fileName={}, saveToServer={}",
                templateId, fileName, saveToServer);

        return request;
    }

    /**
     * 保存OFD字节数组到本地文件
     *
     * @param ofdBytes     OFD文件字节数组
     * @param outputFileName 输出文件名
     * @return 完整文件路径
     */
    private String saveOfdToFile(byte[] ofdBytes, String outputFileName) {
        try {
            // 创建输出目录
            String datePath = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            String fullDirPath = OUTPUT_BASE_PATH + File.separator + datePath;
            FileUtil.mkdir(fullDirPath);

            // 写入文件
            String fullPath = fullDirPath + File.separator + outputFileName;
            // Both paths are canonicalized so that "..", links and separators are resolved. A name
            // such as "../x.ofd" resolves outside the dated directory, fails the prefix check and
            // is rejected before anything is written.
            String dirCanonical = new File(fullDirPath).getCanonicalPath();
            if (!new File(fullPath).getCanonicalPath().startsWith(dirCanonical + File.separator)) {
                throw new IllegalArgumentException("非法的输出文件名: " + outputFileName);
            }
            FileUtil.writeBytes(ofdBytes, fullPath);

            log.info("[OFD生成] 文件保存成功: path={}, size={}", fullPath, ofdBytes.length);
            return fullPath;

        } catch (Exception e) {
            log.error("[OFD生成] 文件保存失败: fileName={}", outputFileName, e);
            // Wrapped as unchecked, so execute's catch reports it as a task failure.
            throw new RuntimeException("OFD文件保存失败: " + e.getMessage(), e);
        }
    }

    /**
     * 生成输出文件名
     *
     * @param originalName 原始文件名
     * @return 生成的文件名
     */
    private String generateOutputFileName(String originalName) {
        // Second resolution, so names made from the same base within one second are identical.
        String timestamp = LocalDateTime.now().format(FORMATTER);

        // getName keeps only the last path component. For example, "docs/contract.v2.ofd" becomes
        // "contract.v2.ofd", then base "contract.v2", and finally "contract.v2_<timestamp>.ofd". A
        // blank name falls through to "generate_" plus eight hex characters of a random UUID plus
        // the timestamp.
        String name = StrUtil.isNotBlank(originalName) ? FileUtil.getName(originalName) : null;
        if (StrUtil.isNotBlank(name)) {
            // 移除原有后缀，添加时间戳
            String baseName = name.contains(".")
                    ? name.substring(0, name.lastIndexOf('.'))
                    : name;
            return String.format("%s_%s.ofd", baseName, timestamp);
        }

        // 如果没有提供原始文件名，生成默认名称
        return String.format("generate_%s_%s.ofd",
                UUID.randomUUID().toString().replace("-", "").substring(0, 8),
                timestamp);
    }

    // ========== 参数解析工具方法 ==========

    private Map<String, Object> parseInputParams(String inputParams) {
        // Blank input yields an empty map, which makes execute fail on the missing templateId.
        if (StrUtil.isBlank(inputParams)) {
            return new HashMap<>();
        }
        try {
            return objectMapper.readValue(inputParams, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            // Malformed JSON is logged and also becomes an empty map, so it surfaces as "missing
            // templateId" rather than as a parse error.
            log.warn("[OFD生成任务] 解析参数失败: {}", inputParams, e);
            return new HashMap<>();
        }
    }

    private Long getLongParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value == null) return null;
        // Numbers are truncated, not rounded: 3.9 becomes 3. Other types go through their string
        // form: "42" parses to 42, while "abc" returns null.
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String getStringParam(Map<String, Object> params, String key, String defaultValue) {
        Object value = params.get(key);
        // Any non-null value is stringified, so a JSON number 5 becomes "5".
        return value != null ? value.toString() : defaultValue;
    }

    private boolean getBooleanParam(Map<String, Object> params, String key, boolean defaultValue) {
        Object value = params.get(key);
        if (value == null) return defaultValue;
        // Boolean values are returned as-is; anything else goes through Boolean.parseBoolean on
        // its string form, so 1 gives false.
        if (value instanceof Boolean) return (Boolean) value;
        return Boolean.parseBoolean(value.toString());
    }
}
