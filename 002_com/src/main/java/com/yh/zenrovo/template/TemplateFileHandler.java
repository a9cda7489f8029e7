package com.yh.zenrovo.template;

import java.io.InputStream;
import java.util.Map;

/**
 * 模板文件操作接口，由使用方实现（模板的读取、保存与工作目录）
 */
public interface TemplateFileHandler {

    /**
     * 转换服务地址，为空时不支持非图片格式的模板导入
     */
    String getConvertUrl();

    /**
     * 保存临时文件和操作缓存的工作目录
     */
    String getWorkDir();

    /**
     * 打开模板文件，模板不存在时返回null
     */
    InputStream openTemplate(String fileName, Map<String, String[]> arrayParams, Map<String, String> stringParams);

    /**
     * 保存模板文件，fileName为空时新建模板
     */
    void saveTemplate(String fileName, byte[] dataXmlBytes, byte[] templateBytes, Map<String, String[]> arrayParams,
                      Map<String, String> stringParams);

    /**
     * 新建模板时取得版式文档尺寸 { 宽, 高 }，单位mm
     */
    double[] createTemplate(String name, Map<String, String[]> arrayParams, Map<String, String> stringParams);
}
