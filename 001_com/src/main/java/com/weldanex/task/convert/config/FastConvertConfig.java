/*
 * Checks that template-config.xml under the configured directory can be read and parsed and has a
 * License element, without constructing anything. Its only visible effect is failure: an
 * unreadable file, malformed XML, or an absent License element (which makes element return null,
 * so getTextTrim throws) is rethrown wrapped in a RuntimeException.
 */
package com.weldanex.task.convert.config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.dom4j.DocumentHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * OFD转换引擎配置
 */
@Configuration
public class FastConvertConfig {

    private static final Logger log = LoggerFactory.getLogger(FastConvertConfig.class);

    @Value("${agent.ofd.temp-config:./data/ofd/temp-config}")
    private String templateConfig;

    /**
     * 读取并解析模板配置文件中的授权密钥节点，不创建转换引擎
     *
     * @return 始终为 null
     */
    public Object instance() {
        Path path = Paths.get(templateConfig, "template-config.xml");

        try {
            // 读取模板配置文件
            byte[] config = Files.readAllBytes(path);
            // 解析模板配置文件中的授权密钥节点（结果未使用）
            DocumentHelper.parseText(new String(config, StandardCharsets.UTF_8))
                    .getRootElement().element("License").getTextTrim();

            return null;

        } catch (Exception e) {
            // Wrapping turns the checked IO and XML parse exceptions into an unchecked one, so
            // callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

}
