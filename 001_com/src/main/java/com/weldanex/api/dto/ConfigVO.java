package com.weldanex.api.dto;

import lombok.Data;

/**
 * 配置中心配置项
 */
@Data
public class ConfigVO {

    /** 配置键（元数据配置时为 DocumentDTO 字段名） */
    private String configKey;

    /** 配置值（元数据配置时为 JSON，含 label） */
    private String configValue;
}
