/*
 * Holds a file's raw bytes and format; ConvertService reads both during conversion.
 */
package com.yh.zenrovo.agent;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 待转换的文件内容及其格式（扩展名）
 */
@Data
@AllArgsConstructor
public class ImageSource {

    private byte[] data;

    private String format;
}
