package com.zenrovo.gentemplate.model;

/**
 * 文档元数据（交给转换引擎）
 */
public class MetaData {
}
