/*
 * Builds one shared FastConver on the first call, from TemplateUtil's work directory, license and
 * configuration. Later changes to those fields do not reach an engine that already exists.
 */
package com.yh.zenrovo.template.util;

import com.zenrovo.gentemplate.FastConver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生成文档用的 FastConver 转换引擎：首次使用时以 template-config.xml 的授权码与内容初始化，
 * 引擎库在 &lt;工作目录&gt;/config/libs/ 下
 */
public class OfdEngine {

    private static final Logger logger = LoggerFactory.getLogger(OfdEngine.class);

    /**
     * Set only after a successful initialization and read only inside the synchronized
     * getInstance.
     */
    private static OfdEngine instance;

    public final FastConver converter;

    private OfdEngine(FastConver converter) {
        this.converter = converter;
    }

    /**
     * 引擎初始化失败（如授权无效）时抛出异常，带引擎的错误信息
     */
    public static synchronized OfdEngine getInstance() {
        if (null == instance) {
            FastConver fastConver = new FastConver(TemplateUtil.workDir + "/config");
            int result = fastConver.initFastConver(TemplateUtil.license, TemplateUtil.configData);
            // Any non-zero status counts as failure. instance stays null, so the next call tries
            // initialization again, and the log includes the machine code.
            if (0 != result) {
                logger.error("初始化OFD转换引擎失败({})：{}，机器码为{}", result, fastConver.getErrMessage(result), fastConver.getMachineCode());
                throw new RuntimeException("初始化OFD转换引擎失败：" + fastConver.getErrMessage(result));
            }
            instance = new OfdEngine(fastConver);
        }
        return instance;
    }
}
