/*
 * Holds the tables read from one database, kept in the order they were added and counted on
 * demand.
 */
package com.weldanex.task.convert.datasource.schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 数据库模式信息（表列表）
 */
@Data
public class Schema {

    /** 数据库名 */
    private String name;

    /** 数据库类型 */
    private String dbType;

    /** 表/视图列表 */
    private List<Table> tables = new ArrayList<>();

    /**
     * Only name is set here, and dbType stays null until it is set separately.
     */
    public Schema(String name) {
        this.name = name;
    }

    public void addTable(Table table) {
        tables.add(table);
    }

    public int getTableCount() {
        return tables.size();
    }
}
