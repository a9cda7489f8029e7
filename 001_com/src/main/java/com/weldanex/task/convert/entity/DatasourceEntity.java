/*
 * Maps one row of the datasource table: the connection target, credentials, charset, timezone, SSL
 * flag, timeouts, pool sizing, status and a source-or-target category.
 */
package com.weldanex.task.convert.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 数据源配置表（DynamicDataSourceService 按 id 建连接池）
 */
@Data
@TableName("datasource")
@Schema(description = "数据源")
public class DatasourceEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Written as a JSON string, so large ids keep their full precision in JavaScript clients.
     */
    @Schema(description = "数据源ID")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;

    @Schema(description = "数据源名称")
    private String name;

    /**
     * These are the same keys that DriverUtil resolves to driver classes, and the lookup ignores
     * case.
     */
    @Schema(description = "数据库类型：postgresql/mysql/oracle/sqlserver/mariadb/h2")
    private String dbType;

    @Schema(description = "主机地址")
    private String host;

    @Schema(description = "端口")
    private String port;

    @Schema(description = "用户名")
    private String username;

    /**
     * The password is part of this entity, so Jackson writes it out whenever the entity is
     * serialized; DatasourcePageDTO has no such field.
     */
    @Schema(description = "密码")
    private String password;

    @Schema(description = "数据库名")
    private String schemaName;

    @Schema(description = "模式（PostgreSQL schema，默认 public）")
    private String pattern;

    @Schema(description = "字符集")
    private String charset;

    @Schema(description = "时区")
    private String timezone;

    /**
     * Only 1 is documented as meaning enabled; null and other values are not described.
     */
    @Schema(description = "是否启用SSL：1 是")
    private Integer sslEnabled;

    @Schema(description = "连接超时(ms)")
    private Long connectionTimeout;

    @Schema(description = "读取超时(ms)")
    private Long readTimeout;

    @Schema(description = "最大连接数")
    private Integer maxPoolSize;

    @Schema(description = "最小空闲连接数")
    private Integer minIdle;

    @Schema(description = "状态：1 启用，0 停用")
    private Integer state;

    @Schema(description = "分类：0 源，1 目标，2 源和目标")
    private Integer category;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "创建时间")
    private LocalDateTime createTime;

    @Schema(description = "更新时间")
    private LocalDateTime updateTime;
}
