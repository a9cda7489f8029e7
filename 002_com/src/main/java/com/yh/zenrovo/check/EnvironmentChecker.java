/*
 * Stops template work early by throwing when TemplateUtil has no loaded configuration.
 */
package com.yh.zenrovo.check;

import com.yh.zenrovo.template.util.TemplateUtil;

/**
 * 模板处理前的环境检查
 */
public class EnvironmentChecker {

    /**
     * 配置文件未加载时模板环境不可用
     */
    public static void check() {
        // TemplateUtil.loadConfig sets configData only after the License element has parsed.
        if (null == TemplateUtil.configData) {
            throw new RuntimeException("模板环境不可用：未加载 " + TemplateUtil.workDir + "/config/template-config.xml");
        }
    }
}
