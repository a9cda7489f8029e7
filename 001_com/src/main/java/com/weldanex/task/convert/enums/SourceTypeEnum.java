/*
 * Maps a loose source-type string onto one of three kinds of task source. Each constant carries a
 * code, a Chinese label and three flags, and exactly one of those flags is true per constant.
 */
package com.weldanex.task.convert.enums;

import java.util.Locale;

/**
 * 任务来源类型枚举
 */
@Deprecated
public enum SourceTypeEnum {

    // 物理表
    DB_TABLE("DB_TABLE", "物理表", true, false, false),
    // 数据库查询视图
    DB_VIEW("DB_VIEW", "数据库查询视图", false, true, false),
    // 接口数据
    API("API", "接口数据", false, false, true);

    private final String code;
    private final String desc;
    private final boolean createTable;
    private final boolean view;
    private final boolean api;

    SourceTypeEnum(String code, String desc, boolean createTable, boolean view, boolean api) {
        this.code = code;
        this.desc = desc;
        this.createTable = createTable;
        this.view = view;
        this.api = api;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Reports the createTable flag, which only DB_TABLE sets.
     */
    public boolean isPhysicalTable() {
        return createTable;
    }

    public boolean isView() {
        return view;
    }

    public boolean isApi() {
        return api;
    }

    /**
     * Trims and upper-cases with Locale.ROOT so the match does not depend on the default locale.
     * Null, blank and any unknown value all fall back to DB_TABLE, so " view " gives DB_VIEW and
     * "foo" gives DB_TABLE.
     */
    public static SourceTypeEnum from(String value) {
        if (value == null) {
            return DB_TABLE;
        }
        String v = value.trim().toUpperCase(Locale.ROOT);
        switch (v) {
            case "API":
                return API;
            case "VIEW":
            case "DB_VIEW":
                return DB_VIEW;
            case "TABLE":
            case "DB_TABLE":
            default:
                return DB_TABLE;
        }
    }
}
