package com.weldanex.task.convert.service;

import com.weldanex.task.convert.dto.DocumentConversionResult;

import java.io.File;
import java.io.InputStream;

/**
 * 统一文档转换服务接口
 * 提供多种文档格式到OFD的转换
 */
public interface IDocumentConversionService {

    /**
     * 将文件转换为OFD格式
     *
     * @param inputPath 输入文件路径
     * @param outputPath 输出OFD文件路径
     * @return 转换结果
     */
    DocumentConversionResult convertToOfd(String inputPath, String outputPath);

    /**
     * 将File转换为OFD
     *
     * @param file 输入文件
     * @param outputPath 输出路径
     * @return 转换结果
     */
    DocumentConversionResult convertToOfd(File file, String outputPath);

    /**
     * 将输入流转换为OFD
     *
     * @param inputStream 输入流
     * @param fileName 文件名
     * @param outputPath 输出路径
     * @return 转换结果
     */
    DocumentConversionResult convertToOfd(InputStream inputStream, String fileName, String outputPath);

    /**
     * 检查文件类型是否支持转换
     *
     * @param fileType 文件类型 (doc, docx, pdf等)
     * @return 是否支持
     */
    boolean isSupported(String fileType);

    /**
     * 获取推荐的转换路由
     *
     * @param fileType 文件类型
     * @return 转换路由名称
     */
    String getConversionRoute(String fileType);
}
