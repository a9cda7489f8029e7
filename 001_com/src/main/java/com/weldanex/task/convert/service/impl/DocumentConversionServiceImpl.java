/*
 * Converts a document given as a path, a File or an InputStream into an OFD file and reports the
 * outcome as a DocumentConversionResult instead of throwing. The path and stream overloads both
 * end up in the File overload. That overload checks that the file exists and that its extension is
 * in the static route map, picks an output path and creates its parent directories. It then hands
 * the work to the optional DocumentProcessingService, or to local mode when that field is null,
 * and finally records the elapsed time and file sizes. The route map is filled once in the static
 * initializer and only read afterwards.
 */
package com.weldanex.task.convert.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.synorix.processor.core.model.Document;
import cn.synorix.processor.core.model.ProcessOptions;
import cn.synorix.processor.core.model.ProcessResult;
import cn.synorix.processor.core.service.DocumentProcessingService;

import com.weldanex.task.convert.dto.DocumentConversionResult;
import com.weldanex.task.convert.service.IDocumentConversionService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 文件转OFD服务实现类
 */
@Service
public class DocumentConversionServiceImpl implements IDocumentConversionService {

    private static final Logger log = LoggerFactory.getLogger(DocumentConversionServiceImpl.class);

    /**
     * 文档处理服务（框架提供，可选，懒加载）
     */
    @Lazy
    @Autowired(required = false)
    private DocumentProcessingService documentProcessingService;

    /**
     * Base directory for generated output paths, used only when the caller passes a null or empty
     * outputPath; it defaults to ./output.
     */
    @Value("${agent.youhong.template.outputPath:./output}")
    private String defaultOutputPath;

    @Value("${agent.youhong.conversion.timeout:60000}")
    private Long conversionTimeout;

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * 支持的文件扩展名映射
     */
    private static final Map<String, String> EXTENSION_ROUTE_MAP = new HashMap<>();

    static {
        // WPS 系列
        EXTENSION_ROUTE_MAP.put("doc", "doc2ofd");
        // Keys must stay lowercase, because isSupported and getConversionRoute lowercase the
        // extension before looking it up. Each value is the extension followed by 2ofd and is sent
        // to the processor as its conversionRoute.
        EXTENSION_ROUTE_MAP.put("docx", "docx2ofd");
        EXTENSION_ROUTE_MAP.put("wps", "wps2ofd");
        EXTENSION_ROUTE_MAP.put("wpt", "wpt2ofd");
        EXTENSION_ROUTE_MAP.put("rtf", "rtf2ofd");
        EXTENSION_ROUTE_MAP.put("txt", "txt2ofd");
        EXTENSION_ROUTE_MAP.put("xml", "xml2ofd");
        EXTENSION_ROUTE_MAP.put("dot", "dot2ofd");
        EXTENSION_ROUTE_MAP.put("docm", "docm2ofd");
        EXTENSION_ROUTE_MAP.put("dotm", "dotm2ofd");
        EXTENSION_ROUTE_MAP.put("dotx", "dotx2ofd");
        EXTENSION_ROUTE_MAP.put("epub", "epub2ofd");

        // ET 系列
        EXTENSION_ROUTE_MAP.put("xls", "xls2ofd");
        EXTENSION_ROUTE_MAP.put("xlsx", "xlsx2ofd");
        EXTENSION_ROUTE_MAP.put("et", "et2ofd");
        EXTENSION_ROUTE_MAP.put("eis", "eis2ofd");
        EXTENSION_ROUTE_MAP.put("xlt", "xlt2ofd");
        EXTENSION_ROUTE_MAP.put("xlsb", "xlsb2ofd");
        EXTENSION_ROUTE_MAP.put("ett", "ett2ofd");
        EXTENSION_ROUTE_MAP.put("xlsm", "xlsm2ofd");
        EXTENSION_ROUTE_MAP.put("prn", "prn2ofd");
        EXTENSION_ROUTE_MAP.put("dif", "dif2ofd");
        EXTENSION_ROUTE_MAP.put("dbf", "dbf2ofd");
        EXTENSION_ROUTE_MAP.put("xltx", "xltx2ofd");
        EXTENSION_ROUTE_MAP.put("xla", "xla2ofd");
        EXTENSION_ROUTE_MAP.put("xlam", "xlam2ofd");
        EXTENSION_ROUTE_MAP.put("xltm", "xltm2ofd");

        // DPS 系列
        EXTENSION_ROUTE_MAP.put("ppt", "ppt2ofd");
        EXTENSION_ROUTE_MAP.put("pptx", "pptx2ofd");
        EXTENSION_ROUTE_MAP.put("eip", "eip2ofd");
        EXTENSION_ROUTE_MAP.put("ppsm", "ppsm2ofd");
        EXTENSION_ROUTE_MAP.put("potm", "potm2ofd");
        EXTENSION_ROUTE_MAP.put("potx", "potx2ofd");
        EXTENSION_ROUTE_MAP.put("pps", "pps2ofd");
        EXTENSION_ROUTE_MAP.put("pot", "pot2ofd");
        EXTENSION_ROUTE_MAP.put("dpt", "dpt2ofd");
        EXTENSION_ROUTE_MAP.put("ppsx", "ppsx2ofd");

        // PDF 和图片
        EXTENSION_ROUTE_MAP.put("pdf", "pdf2ofd");
        EXTENSION_ROUTE_MAP.put("jpg", "jpg2ofd");
        EXTENSION_ROUTE_MAP.put("jpeg", "jpeg2ofd");
        EXTENSION_ROUTE_MAP.put("png", "png2ofd");
        EXTENSION_ROUTE_MAP.put("bmp", "bmp2ofd");
        EXTENSION_ROUTE_MAP.put("gif", "gif2ofd");
        EXTENSION_ROUTE_MAP.put("ico", "ico2ofd");
        EXTENSION_ROUTE_MAP.put("j2k", "j2k2ofd");
        EXTENSION_ROUTE_MAP.put("ai", "ai2ofd");

        // OFD
        EXTENSION_ROUTE_MAP.put("ofd", "ofd2ofd");
    }

    @Override
    public DocumentConversionResult convertToOfd(String filePath, String outputPath) {
        // No existence check happens here; the File overload reports a missing file as a failed
        // result.
        File inputFile = new File(filePath);
        return convertToOfd(inputFile, outputPath);
    }

    @Override
    public DocumentConversionResult convertToOfd(File inputFile, String outputPath) {
        // The results returned early for a missing file or an unsupported format carry no costTime
        // or file sizes. Only results from step 5 or from the catch block get costTime.
        long startTime = System.currentTimeMillis();
        String sourceFilePath = inputFile.getAbsolutePath();

        log.info("[文件转OFD开始处理] source={}, target={}", sourceFilePath, outputPath);

        try {
            // 1. 验证源文件
            if (!inputFile.exists()) {
                return DocumentConversionResult.fail(sourceFilePath, "源文件不存在");
            }

            // 2. 检查文件格式是否支持
            String extension = FileUtil.extName(inputFile);
            // The extension has no dot, so isSupported lowercases the whole string. For example,
            // Report.PDF gives PDF, which becomes pdf and is found in the map.
            if (!isSupported(extension)) {
                return DocumentConversionResult.fail(sourceFilePath, "不支持的文件格式: " + extension);
            }

            // 3. 确定输出路径
            if (outputPath == null || outputPath.isEmpty()) {
                // For report.docx this yields
                // defaultOutputPath/<yyyyMMdd>/report_<yyyyMMddHHmmss>.ofd.
                outputPath = generateOutputPath(inputFile.getName());
            }

            // 4. 确保输出目录存在
            FileUtil.mkParentDirs(outputPath);

            // 5. 执行转换（框架不可用时使用本地模式）
            DocumentConversionResult result;
            // The field stays null when no DocumentProcessingService bean was injected, and the
            // call then falls through to local mode, which can only copy OFD files.
            if (documentProcessingService != null) {
                result = convertByFramework(inputFile, outputPath, extension);
            } else {
                result = convertByLocal(inputFile, outputPath, extension);
            }

            // 6. 设置耗时和文件大小
            result.setCostTime(System.currentTimeMillis() - startTime);
            // The source size is read after conversion, and the output size below is read from the
            // path stored in the result, which is the outputPath passed to either strategy.
            result.setSourceFileSize(inputFile.length());

            if (result.getSuccess()) {
                File outputFile = new File(result.getOutputFilePath());
                result.setOutputFileSize(outputFile.length());
                log.info("[文件转换OFD完成] source={}, output={}, cost={}",
                        sourceFilePath, result.getOutputFilePath(), result.getCostTime());
            }

            return result;

        } catch (Exception e) {
            // Any exception from validation, directory creation or result handling becomes a
            // failed result with only costTime set.
            log.error("[文件转换OFD异常] source={}", sourceFilePath, e);
            DocumentConversionResult result = DocumentConversionResult.fail(sourceFilePath, e.getMessage());
            result.setCostTime(System.currentTimeMillis() - startTime);
            return result;
        }
    }

    @Override
    public DocumentConversionResult convertToOfd(InputStream inputStream, String fileName, String outputPath) {
        try {
            // 保存到临时文件
            Path tempPath = Files.createTempFile("convert_", "_" + fileName);
            // The temp name is convert_<random>_<fileName>, so the caller's extension decides the
            // route. A.docx keeps the docx extension, and when outputPath is empty the generated
            // name begins with convert_<random>_a rather than a.
            File tempFile = tempPath.toFile();
            FileUtil.writeFromStream(inputStream, tempFile);

            // 转换
            DocumentConversionResult result = convertToOfd(tempFile, outputPath);

            // 清理临时文件
            FileUtil.del(tempFile);

            // The File overload catches its own exceptions, so deletion runs after any conversion
            // outcome.
            return result;

        } catch (Exception e) {
            log.error("[流式输入转换OFD异常] fileName={}", fileName, e);
            // The failure is keyed by the supplied fileName, because no absolute path exists for a
            // stream.
            return DocumentConversionResult.fail(fileName, e.getMessage());
        }
    }

    @Override
    public boolean isSupported(String fileName) {
        // Accepts either a file name or a bare extension. A.tar.DOCX gives docx, pdf gives pdf,
        // and null is rejected here.
        if (fileName == null) {
            return false;
        }
        String extension = fileName.contains(".")
                ? fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase()
                : fileName.toLowerCase();
        return EXTENSION_ROUTE_MAP.containsKey(extension);
    }

    @Override
    public String getConversionRoute(String extension) {
        // The lookup is case-insensitive. A null extension throws NullPointerException, and an
        // unknown one returns null.
        return EXTENSION_ROUTE_MAP.get(extension.toLowerCase());
    }

    /**
     * 使用框架进行转换
     */
    private DocumentConversionResult convertByFramework(File inputFile, String outputPath, String extension) {
        // Exceptions from reading, processing or writing are logged and returned as a failed
        // result, and the caller then adds costTime.
        try {
            // 构建 Document 对象
            byte[] content = Files.readAllBytes(inputFile.toPath());
            // The whole source file is loaded into memory, and each call gets a fresh random UUID
            // as the document id.
            Document document = Document.builder()
                    .id(UUID.randomUUID().toString())
                    .name(inputFile.getName())
                    .content(content)
                    .build();

            // 构建处理选项（使用格式转换处理器）
            List<String> processorChain = Arrays.asList("format-conversion-processor");
            // The outer config map is keyed by the same processor name that appears in the chain,
            // so the processor can find its own settings.
            Map<String, Object> processorConfig = new HashMap<>();
            processorConfig.put("targetFormat", "OFD");
            processorConfig.put("conversionRoute", getConversionRoute(extension));

            Map<String, Object> config = new HashMap<>();
            config.put("format-conversion-processor", processorConfig);

            // Metrics are enabled so that the page count can be read from the result below.
            ProcessOptions options = ProcessOptions.builder()
                    .processorChain(processorChain)
                    .config(config)
                    .executionMode(ProcessOptions.ExecutionMode.SEQUENTIAL)
                    .enableMetrics(true)
                    .build();

            // 执行处理
            ProcessResult processResult = documentProcessingService.process(document, options);

            // A result counts as successful only when the processor reports success and also
            // returns a document; otherwise its message, or a generic text, becomes the failure
            // reason.
            if (processResult.isSuccess() && processResult.getDocument() != null) {
                // 保存输出文件
                byte[] ofdContent = processResult.getDocument().getContent();
                // Writes the returned OFD bytes to outputPath and replaces any existing file
                // there.
                FileUtil.writeBytes(ofdContent, outputPath);

                DocumentConversionResult result = DocumentConversionResult.success(
                        inputFile.getAbsolutePath(), outputPath);
                result.setSourceFileName(inputFile.getName());
                result.setOutputFileName(FileUtil.getName(outputPath));
                result.setConversionType(getConversionRoute(extension));

                // 获取页数（如果有的话）
                Map<String, Object> metrics = processResult.getMetrics();
                if (metrics != null) {
                    // When the metrics map has no pageCount entry, the page count is recorded as
                    // 0. When metrics is null, the page count is left unset.
                    result.setPageCount((Integer) metrics.getOrDefault("pageCount", 0));
                }

                return result;
            } else {
                return DocumentConversionResult.fail(
                        inputFile.getAbsolutePath(),
                        processResult.getMessage() != null ? processResult.getMessage() : "转换失败");
            }

        } catch (Exception e) {
            log.error("[Framework转换异常] file={}", inputFile.getAbsolutePath(), e);
            return DocumentConversionResult.fail(inputFile.getAbsolutePath(), e.getMessage());
        }
    }

    /**
     * 本地模式转换（当框架不可用时）
     * 注意：仅 OFD 文件可直接复制，其他格式需要完整框架支持
     */
    private DocumentConversionResult convertByLocal(File inputFile, String outputPath, String extension) {
        // Logged on every call that takes this path.
        log.warn("[文件转换OFD] 当前使用本地模式，部分功能可能受限 file={}", inputFile.getName());

        try {
            // 对于 OFD 格式，直接复制
            if ("ofd".equalsIgnoreCase(extension)) {
                // OFD input is copied byte for byte with overwrite enabled. Unlike the framework
                // path, no file names, conversion type or page count are set on this result.
                FileUtil.copy(inputFile.getAbsolutePath(), outputPath, true);
                return DocumentConversionResult.success(inputFile.getAbsolutePath(), outputPath);
            }

            // 其他格式需要框架支持
            return DocumentConversionResult.fail(
                    inputFile.getAbsolutePath(),
                    "文件转换OFD功能需要引入document-processor-spring-boot-starter依赖");

        } catch (Exception e) {
            // Copy errors are returned as a failure and are not logged here.
            return DocumentConversionResult.fail(inputFile.getAbsolutePath(), e.getMessage());
        }
    }

    /**
     * 生成输出路径
     */
    private String generateOutputPath(String originalName) {
        // mainName drops the extension, so report.docx becomes report. The date folder groups
        // output by day, and the second-precision timestamp separates files that share a base
        // name.
        String baseName = FileUtil.mainName(originalName);
        String timestamp = LocalDateTime.now().format(FORMATTER);
        String datePath = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        return defaultOutputPath + File.separator + datePath + File.separator
                + baseName + "_" + timestamp + ".ofd";
    }
}
