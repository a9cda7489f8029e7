package com.weldanex.task.convert.datasource.schema;

import lombok.Data;

/**
 * 字段信息
 */
@Data
public class Field {

    /** 字段名 */
    private String name;

    /** JDBC 类型码（java.sql.Types） */
    private String type;

    /** 数据库类型名 */
    private String typeName;

    /** 是否可空 */
    private Boolean nullable;

    /** 默认值 */
    private String defaultValue;

    /** 字段注释 */
    private String comment;

    /** 是否主键 */
    private Boolean primaryKey;
}
