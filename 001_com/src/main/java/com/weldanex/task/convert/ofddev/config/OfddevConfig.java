/*
 * Holds the settings for running the SC_OFDDev command-line tool, bound from properties under
 * agent.ofddev, with Lombok-generated accessors. Field defaults apply when a property is absent.
 * logConfig writes every setting to the log. resolveTemplateFile turns an absolute or relative
 * template path into a normalized absolute Path.
 */
package com.weldanex.task.convert.ofddev.config;

import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * SC_OFDDev CLI 配置
 */
@Slf4j
@Data
@Configuration
@ConfigurationProperties(prefix = "agent.ofddev")
public class OfddevConfig {

    /** 总开关 */
    private boolean enabled = true;

    /** SC_OFDDev 二进制文件路径 */
    private String cliPath = "/opt/sc-ofddev/bin/ofddev";

    /** SC_OFDDev 配置文件路径 */
    private String cliConfigPath = "/opt/sc-ofddev/bin/config.json";

    /** 模板文件目录（存放 .ot 模板文件） */
    private String templateDir = "./data/templates";

    /** 临时文件目录 */
    private String tempDir = "./data/temp";

    /** 默认输出格式：ofd, pdf */
    private String defaultOutputFormat = "ofd";

    /** CLI 执行超时时间（秒） */
    private int timeoutSeconds = 120;

    public void logConfig() {
        log.info("[SC_OFDDev 配置] enabled={}, cliPath={}, cliConfigPath={}, templateDir={}, tempDir={}, defaultFormat={}, timeout={}s",
                enabled, cliPath, cliConfigPath, templateDir, tempDir, defaultOutputFormat, timeoutSeconds);
    }

    /**
     * 解析模板文件真实路径。
     * 支持绝对路径（"C:\...""/opt/..."）和相对路径（相对于 templateDir）两种情况。
     *
     * @param otPath 模板文件路径（绝对或相对），可为 null
     * @return 解析后的绝对路径 Path；otPath 为 null/空白时返回 null
     */
    public Path resolveTemplateFile(String otPath) {
        // Null or whitespace-only input gives null, so callers must handle a missing template.
        if (otPath == null || otPath.isBlank()) {
            return null;
        }
        String trimmed = otPath.trim();
        Path path = Paths.get(trimmed);
        if (path.isAbsolute()) {
            return path.normalize();
        }
        // 相对路径：检查是否是 Windows 驱动器路径（如 "C:\"），需要按路径分隔符正确处理
        if (trimmed.length() >= 3 && Character.isLetter(trimmed.charAt(0)) && trimmed.charAt(1) == ':'
                && (trimmed.charAt(2) == '\\' || trimmed.charAt(2) == '/')) {
            // Windows 驱动器路径误被判为相对路径：取最后一段作为文件名
            String fileName = trimmed.replace('\\', '/');
            // Reached when a drive-letter path such as C:\tpl\a.ot is not absolute on the running
            // system. Only the last segment, a.ot, is kept and looked up under templateDir; with
            // the default that is data/templates/a.ot under the working directory.
            int lastSlash = fileName.lastIndexOf('/');
            fileName = fileName.substring(lastSlash + 1);
            return Paths.get(templateDir).toAbsolutePath().resolve(fileName).normalize();
        }
        // Other relative paths resolve against the absolute templateDir, and normalize removes .
        // and .. segments.
        return Paths.get(templateDir).toAbsolutePath().resolve(path).normalize();
    }
}
