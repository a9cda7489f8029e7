/*
 * Renders an .ot template plus JSON business data into an output document by running the external
 * ofddev command line tool inside a fresh temporary directory for each call. render validates the
 * inputs, writes data.json (with a metaData node added by ensureMetaData) and an optional
 * config.json, then buildCommand assembles the argument list. executeProcess runs the tool with a
 * timeout while a separate thread drains its merged stdout and stderr. On exit code zero the
 * output file is read and returned as raw bytes and Base64; on failure the clipped CLI output and
 * the tail of the tool's .log file form the error message. The finally block deletes the working
 * directory whether rendering succeeded or failed.
 */
package com.weldanex.task.convert.ofddev.renderer;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.weldanex.task.convert.ofddev.config.OfddevConfig;
import com.weldanex.task.convert.ofddev.dto.OfddevRenderContext;
import com.weldanex.task.convert.ofddev.dto.OfddevRenderResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * CLI 命令行渲染器
 * <p>
 * 通过调用 OFDDev 的 ofddev 命令行工具完成渲染。
 * <p>
 * CLI 输入: .ot 模板(-t) + JSON 数据文件(-d) + 配置文件(-c, 可选),
 * 输出到文件(-o), 日志写入(-l)。完成后读取输出文件并转为 Base64 返回。
 * <p>
 * 命令格式:
 * <pre>
 * ofddev -t template.ot -d data.json -c config.json -o output.ofd -l output.ofd.log
 * </pre>
 */
@Component
public class CliRenderer implements OfddevRenderer {

    private static final Logger log = LoggerFactory.getLogger(CliRenderer.class);

    /**
     * Supplies the CLI path, temp root, template resolution, default output format, default config
     * path and timeout used below.
     */
    @Autowired
    private OfddevConfig ofddevConfig;

    /**
     * Expected failures come back as fail results rather than exceptions; validation failures
     * return before any temp directory exists.
     */
    @Override
    public OfddevRenderResult render(OfddevRenderContext context) {
        // A blank id is replaced by "DOC_" plus a 32-character hex UUID; the id also becomes the
        // output file name.
        String documentId = StrUtil.isNotBlank(context.getDocumentId())
                ? context.getDocumentId()
                : "DOC_" + IdUtil.fastSimpleUUID();

        // The format is lowercased later to form the output extension, so "OFD" and "ofd" produce
        // the same file name.
        String outputFormat = StrUtil.isNotBlank(context.getOutputFormat())
                ? context.getOutputFormat()
                : ofddevConfig.getDefaultOutputFormat();

        log.info("[SC_OFDDev 渲染] 开始: documentId={}, otPath={}, outputFormat={}",
                documentId, context.getOtPath(), outputFormat);

        // 1; 校验 .ot 模板文件
        if (StrUtil.isBlank(context.getOtPath())) {
            return OfddevRenderResult.fail(".ot 模板文件路径不能为空, documentId=" + documentId);
        }
        // resolveTemplateFile may return null, which is reported the same way as a blank path.
        Path otFilePath = ofddevConfig.resolveTemplateFile(context.getOtPath());
        if (otFilePath == null) {
            return OfddevRenderResult.fail(".ot 模板文件路径不能为空, documentId=" + documentId);
        }
        if (!Files.exists(otFilePath)) {
            log.error("[SC_OFDDev 渲染] .ot 模板文件不存在: {}", context.getOtPath());
            return OfddevRenderResult.fail(".ot 模板文件不存在: " + context.getOtPath());
        }

        // 2; 校验 JSON 数据
        if (StrUtil.isBlank(context.getJsonData())) {
            return OfddevRenderResult.fail("业务数据 JSON 不能为空, documentId=" + documentId);
        }

        // 3; 创建会话级临时工作目录
        String sessionId = IdUtil.fastSimpleUUID();
        // A new UUID per call gives each render its own directory under the temp root, so
        // concurrent renders do not share data.json, config.json or output paths.
        Path workPath = Paths.get(ofddevConfig.getTempDir(), sessionId);
        // -o 输出文件使用 documentId + 格式后缀
        String outputFileName = documentId + "." + outputFormat.toLowerCase();
        // Example: documentId "INV001" with format "OFD" gives workPath/INV001.ofd.
        Path outputFilePath = workPath.resolve(outputFileName);
        Path normalizedWorkPath = workPath.normalize();
        Path normalizedOutputPath = outputFilePath.normalize();
        // documentId and outputFormat come from the caller and end up in a file name, so the
        // normalized output path must stay strictly inside workPath; a documentId such as
        // "../../x" normalizes outside and is rejected, as is a name that normalizes to the
        // directory itself.
        if (!normalizedOutputPath.startsWith(normalizedWorkPath)
                || normalizedOutputPath.equals(normalizedWorkPath)) {
            log.error("[SC_OFDDev 渲染] 输出文件名非法: documentId={}, outputFormat={}", documentId, outputFormat);
            return OfddevRenderResult.fail("输出文件名非法, documentId=" + documentId);
        }

        // From here on files are created, so the finally block takes over cleanup; IOException and
        // InterruptedException become fail results.
        try {
            // 创建工作目录
            Files.createDirectories(workPath);
            log.debug("[SC_OFDDev 渲染] 临时工作目录: {}", workPath);

            // 4; 准备 JSON 数据文件
            Path dataFile = workPath.resolve("data.json");
            // Adds an empty metaData object when absent and reserializes; JSON that cannot be
            // parsed is written unchanged and left for the tool to reject.
            String jsonData = ensureMetaData(context.getJsonData());
            Files.write(dataFile, jsonData.getBytes(StandardCharsets.UTF_8));
            log.debug("[SC_OFDDev 渲染] data.json 写入完成, size={}", jsonData.length());

            // 5; 准备配置文件(可选,非空白才视为有效配置)
            Path configFile = null;
            // templateConfig may be either a file path or literal JSON text; the request value
            // takes precedence over the configured CLI config path.
            String templateConfig = StrUtil.isNotBlank(context.getTemplateConfig())
                    ? context.getTemplateConfig()
                    : ofddevConfig.getCliConfigPath();
            if (StrUtil.isNotBlank(templateConfig)) {
                Path cfg = Paths.get(templateConfig);
                // A string naming an existing file is passed as is, anything else is written as
                // content to config.json; for example an existing "/opt/cfg.json" is used
                // directly, while "{\"dpi\":300}" is written out.
                if (Files.exists(cfg)) {
                    // 配置文件已存在,直接使用
                    configFile = cfg;
                } else {
                    // 将 JSON 字符串写入临时文件
                    configFile = workPath.resolve("config.json");
                    Files.write(configFile, templateConfig.getBytes(StandardCharsets.UTF_8));
                    log.debug("[SC_OFDDev 渲染] config.json 写入完成(自建)");
                }
            }

            // 6; 构建并执行命令
            List<String> command = buildCommand(otFilePath, dataFile, configFile, outputFilePath, outputFormat);
            log.info("[SC_OFDDev 渲染] 执行命令: {}", String.join(" ", command));

            StringBuilder cliOutput = new StringBuilder();
            // cliOutput is filled by the reader thread inside executeProcess and is complete once
            // this call returns.
            int exitCode = executeProcess(command, workPath.toFile(), cliOutput);

            // The tool's log is read now because the work directory, including that log, is
            // deleted in the finally block.
            if (exitCode != 0) {
                String detail = "ofddev 命令执行失败, 退出码=" + exitCode
                        + ", CLI输出: " + clip(cliOutput.toString(), 600)
                        + ", CLI日志: " + readCliLogTail(outputFilePath, 600);
                log.error("[SC_OFDDev 渲染] {}", detail);
                return OfddevRenderResult.fail(detail);
            }

            // 7; 读取输出文件
            if (!Files.exists(outputFilePath)) {
                // A zero exit code without an output file still counts as a failure.
                String detail = "ofddev 输出文件不存在: " + outputFilePath
                        + ", CLI输出: " + clip(cliOutput.toString(), 600)
                        + ", CLI日志: " + readCliLogTail(outputFilePath, 600);
                log.error("[SC_OFDDev 渲染] {}", detail);
                return OfddevRenderResult.fail(detail);
            }

            byte[] fileBytes = Files.readAllBytes(outputFilePath);
            String base64 = Base64.getEncoder().encodeToString(fileBytes);

            log.info("[SC_OFDDev 渲染] 完成: documentId={}, fileSize={}, outputFormat={}",
                    documentId, fileBytes.length, outputFormat);

            // The returned path points into workPath, which the finally block deletes, so the file
            // is gone once render returns; callers must use the bytes or Base64.
            return OfddevRenderResult.success(base64, fileBytes, fileBytes.length, outputFormat, outputFilePath.toString());

        } catch (IOException e) {
            log.error("[SC_OFDDev 渲染] IO异常: documentId={}, error={}", documentId, e.getMessage(), e);
            return OfddevRenderResult.fail("IO异常: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack can still see the interruption.
            Thread.currentThread().interrupt();
            return OfddevRenderResult.fail("进程被中断");
        } finally {
            // 渲染结束后清理临时目录
            cleanupTempDir(workPath);
        }
    }

    /**
     * 构建 ofddev 命令
     * <p>
     * 使用的选项:
     * <pre>
     *   -t  模板文件(.ot)路径
     *   -d  模板数据(.json)路径
     *   -c  配置文件路径(可选)
     *   -o  输出文件路径
     *   -l  日志文件(.log)路径
     * </pre>
     * <p>
     * -o 输出文件使用 documentId + 格式后缀。
     * -l 日志路径使用输出文件名(含扩展名) + .log,避免与输出文件同名冲突。
     */
    private List<String> buildCommand(Path otFilePath, Path dataFile, Path configFile,
                                      Path outputFile, String outputFormat) {
        // Each option and value is a separate list element, so ProcessBuilder passes paths
        // containing spaces without any shell quoting.
        List<String> command = new ArrayList<>();

        // CLI 路径
        command.add(ofddevConfig.getCliPath());

        // -t 模板文件(绝对路径)
        command.add("-t");
        // Absolute paths matter because the process runs with workPath as its current directory,
        // where relative paths would resolve differently.
        command.add(otFilePath.toAbsolutePath().toString());

        // -d JSON 数据文件
        command.add("-d");
        command.add(dataFile.toAbsolutePath().toString());

        // -c 配置文件(可选, configFile 为 null 时不加 -c)
        if (configFile != null) {
            command.add("-c");
            command.add(configFile.toAbsolutePath().toString());
        }

        // -o 输出文件(绝对路径)
        command.add("-o");
        command.add(outputFile.toAbsolutePath().toString());

        // -l 日志文件(与输出文件同目录,文件名为输出文件名 + .log)
        command.add("-l");
        // For output /tmp/s/INV001.ofd the log is /tmp/s/INV001.ofd.log; readCliLogTail rebuilds
        // the same name, so both must change together.
        command.add(outputFile.getParent().resolve(outputFile.getFileName().toString() + ".log").toAbsolutePath().toString());

        return command;
    }

    /**
     * 执行进程并等待输出。
     *
     * @param cliOutput 输出参数,捕获 CLI 标准输出内容(耗尽 InputStream 以消除缓冲区阻塞风险,
     *                  且便于失败时诊断)
     */
    private int executeProcess(List<String> command, File workDir, StringBuilder cliOutput) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(workDir);
        // Merging stderr into stdout lets one thread drain both streams; an undrained pipe can
        // fill up and block the child.
        pb.redirectErrorStream(true);

        Process process = pb.start();

        // 读取并捕获 CLI 输出,耗尽 InputStream 以消除进程阻塞风险
        Thread outputReader = new Thread(() -> {
            try (InputStream is = process.getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                // This loop runs on its own thread, so a child that keeps its output open does
                // not stop the timeout in waitFor from taking effect.
                while ((line = reader.readLine()) != null) {
                    // The reader thread appends here, and the join below makes these appends
                    // visible to the calling thread before cliOutput is read.
                    cliOutput.append(line).append("\n");
                    log.debug("[SC_OFDDev CLI] {}", line);
                }
            } catch (IOException e) {
                log.debug("[SC_OFDDev CLI] 输出读取结束: {}", e.getMessage());
            }
        });
        // Daemon status keeps a reader still blocked on the stream from holding the JVM open.
        outputReader.setDaemon(true);
        outputReader.start();

        // On timeout the child is killed and a RuntimeException is thrown; render does not catch
        // it, so it propagates after the finally cleanup.
        boolean finished = process.waitFor(ofddevConfig.getTimeoutSeconds(), TimeUnit.SECONDS);
        if (!finished) {
            process.destroyForcibly();
            throw new RuntimeException("ofddev 命令超时: " + ofddevConfig.getTimeoutSeconds() + "s");
        }
        // Waits until the reader has consumed all remaining output so error messages include the
        // last lines.
        outputReader.join();

        int exitCode = process.exitValue();
        if (exitCode != 0) {
            log.error("[SC_OFDDev CLI] 退出码非0: exitCode={}, output={}", exitCode, cliOutput);
        }
        return exitCode;
    }

    /**
     * 截取字符串用于日志输出(防止 CLI 输出过大)。
     */
    private String clip(String s, int maxChars) {
        if (s == null) {
            return "";
        }
        // Trimming happens before measuring, so surrounding whitespace does not count toward
        // maxChars.
        String t = s.trim();
        if (t.length() <= maxChars) {
            return t;
        }
        // Keeps the first two thirds and the last third; with maxChars 600 that is 400 leading
        // plus 200 trailing characters joined by the omission marker.
        int head = maxChars * 2 / 3;
        return t.substring(0, head) + " ...(省略) ... " + t.substring(t.length() - (maxChars - head));
    }

    /**
     * 尝试读取 OFDDev 输出的 .log 日志(省略至 maxChars)以获取渲染失败详情。
     */
    private String readCliLogTail(Path outputFilePath, int maxChars) {
        try {
            // Same log name rule as buildCommand: output file name plus ".log" in the same
            // directory.
            Path cliLog = outputFilePath.getParent().resolve(outputFilePath.getFileName().toString() + ".log");
            if (!Files.exists(cliLog)) {
                return "(CLI日志不存在)";
            }
            byte[] bytes = Files.readAllBytes(cliLog);
            String content = new String(bytes, StandardCharsets.UTF_8).trim();
            return clip(content, maxChars);
        } catch (Exception e) {
            return "(CLI日志读取失败: " + e.getMessage() + ")";
        }
    }

    /**
     * 清理临时工作目录
     */
    private void cleanupTempDir(Path workPath) {
        try {
            if (Files.exists(workPath)) {
                try (Stream<Path> walk = Files.walk(workPath)) {
                    // Reverse order puts each child path before its parent directory, so
                    // directories are already empty when deleted.
                    walk.sorted((a, b) -> b.compareTo(a))
                            .forEach(p -> {
                                try {
                                    // Per-file deletion failures are skipped so the remaining
                                    // entries are still attempted; only a failure of the walk
                                    // itself is logged.
                                    Files.deleteIfExists(p);
                                } catch (IOException e) {
                                    // ignore
                                }
                            });
                }
            }
        } catch (IOException e) {
            log.warn("[SC_OFDDev 渲染] 清理临时目录失败: {}", workPath);
        }
    }

    /**
     * 确保 JSON 数据包含 metaData 节点(Hutool 手段)。
     */
    private String ensureMetaData(String jsonData) {
        try {
            JSONObject obj = JSONUtil.parseObj(jsonData);
            // An existing metaData value is kept untouched, whatever its type.
            if (!obj.containsKey("metaData")) {
                obj.set("metaData", new JSONObject());
            }
            // Serializes compactly with indent factor 0.
            return obj.toJSONString(0);
        } catch (Exception e) {
            log.warn("[SC_OFDDev 渲染] 注入 metaData 失败, 使用原始 JSON: {}", e.getMessage());
            return jsonData;
        }
    }
}
