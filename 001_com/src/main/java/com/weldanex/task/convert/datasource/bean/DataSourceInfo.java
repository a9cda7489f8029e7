package com.weldanex.task.convert.datasource.bean;

import lombok.Data;

/**
 * 数据源连接信息
 */
@Data
public class DataSourceInfo {

    /** 数据库类型 */
    private String dbType;

    /** 数据库名 */
    private String schemaName;

    /** 模式（PostgreSQL schema） */
    private String pattern;

    /**
     * Unlike DatasourcePageDTO, this bean carries the password along with the URL and username.
     */
    private String username;

    private String password;

    /** JDBC URL */
    private String url;

    /** 驱动类名 */
    private String driverClassName;

    /** 连接超时（ms） */
    private Long connectionTimeout;

    /** 读取超时（ms） */
    private Long readTimeout;

    /** 验证查询语句 */
    private String validationQuery;
}
