/*
 * Connection description used on the fly for testing, metadata and data reads. Unlike
 * AddDatasourceVO it has no validation and no pool settings, and it adds the table and filter to
 * read.
 */
package com.weldanex.task.convert.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 数据源连接信息（测试连接、元数据查询、取数）
 */
@Data
@Schema(description = "数据源连接信息")
public class DataSourceVO {

    @Schema(description = "数据源ID（按ID查询时使用）")
    private Long id;

    @Schema(description = "数据库类型：postgresql/mysql/oracle/sqlserver/mariadb/h2")
    private String dbType;

    @Schema(description = "主机地址")
    private String host;

    @Schema(description = "端口")
    private String port;

    @Schema(description = "用户名")
    private String username;

    @Schema(description = "密码")
    private String password;

    @Schema(description = "数据库名")
    private String schemaName;

    @Schema(description = "模式（PostgreSQL schema，默认 public）")
    private String pattern;

    @Schema(description = "表名")
    private String tableName;

    @Schema(description = "过滤条件（WHERE 子句内容）")
    private String filterCondition;
}
