package com.yh.zenrovo.config;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 模板库配置
 */
@Data
@Component
public class TemplateConfig {

    /**
     * 未指定工作目录时使用的默认目录（其下 config/template-config.xml）
     */
    public static String zenrovoHome = System.getProperty("user.dir");

    /**
     * 生成文档时是否把引擎的输入与结果另存到工作目录的 temp 下（调试用）
     */
    @Value("${zenrovo.template.save-temp-file:false}")
    private Boolean saveTempFile;

    /**
     * 是否把 data.xml 打包进生成的 ofd 模板
     */
    @Value("${zenrovo.template.package-data:false}")
    private Boolean packageData;

    /**
     * 数据文件使用 &lt;Data Name="x"&gt; 形式而不是 &lt;x&gt;
     */
    @Value("${zenrovo.template.enable-data-tag:false}")
    private Boolean enableDataTag;
}
