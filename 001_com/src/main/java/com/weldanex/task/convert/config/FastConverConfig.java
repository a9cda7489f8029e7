/*
 * Builds a conversion engine from template-config.xml in the configured directory, which defaults
 * to ./data/ofd/temp-config. The file is read once; the trimmed text of its License element
 * becomes the key, and both the key and the raw file bytes go to the engine's init call. A read or
 * parse error, or a missing License element, comes out as a RuntimeException. Since instance is
 * not a @Bean method, each call builds and initialises a new engine.
 */
package com.weldanex.task.convert.config;

import com.zenrovo.gentemplate.FastConver;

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
public class FastConverConfig {

    private static final Logger log = LoggerFactory.getLogger(FastConverConfig.class);

    @Value("${agent.ofd.temp-config:./data/ofd/temp-config}")
    private String templateConfig;

    /**
     * 创建FastConver实例
     *
     * @return FastConver实例
     */
    public FastConver instance() {
        Path path = Paths.get(templateConfig, "template-config.xml");

        String key;
        byte[] config;

        try {
            // 读取模板配置文件
            config = Files.readAllBytes(path);
            // 从模板配置文件中提取授权密钥
            key = DocumentHelper.parseText(new String(config, StandardCharsets.UTF_8))
                    .getRootElement().element("License").getTextTrim();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // 初始化转换引擎
        FastConver fastConver = new FastConver(templateConfig);
        int initResult = fastConver.initFastConver(key, config);
        // Zero is the only success code; any other value is logged together with the machine code
        // and aborts with a RuntimeException.
        if (0 != initResult) {
            log.error("初始化OFD转换引擎失败，请检查授权密钥是否有效，机器码为{}", fastConver.getMachineCode());
            throw new RuntimeException("初始化OFD转换引擎失败，请检查授权密钥是否有效");
        }
        return fastConver;
    }

}
