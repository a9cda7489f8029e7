/*
 * Describes one table or view by its name, with its owning schema, a comment and a field list that
 * starts empty and can be changed.
 */
package com.weldanex.task.convert.datasource.schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 表/视图信息
 */
@Data
public class Table {

    /** 表名 */
    private String name;

    /** 所属 schema */
    private String schemaName;

    /** 表注释 */
    private String comment;

    /** 字段列表 */
    private List<Field> fields = new ArrayList<>();

    public Table(String name) {
        this.name = name;
    }
}
