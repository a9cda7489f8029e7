/*
 * Fixed set of collection modes, each pairing a lowercase code with a description, plus a reverse
 * lookup from code to constant.
 */
package com.weldanex.task.enums;

/**
 * 采集模式枚举
 */
public enum CollectMode {
    MANUAL_UPLOAD("manual_upload", "手动上传-单文件上传生成OFD"),
    DIRECTORY("directory", "目录监控采集"),
    DATABASE("database", "数据库定时采集任务"),
    HTML("html", "HTML采集(URL/内联/文件转OFD)"),
    PRINT("print", "业务线模板套打API生成");

    private final String code;
    private final String description;

    CollectMode(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Scans values() in declaration order with an exact, case-sensitive match; a null or unknown
     * code throws IllegalArgumentException instead of returning null.
     */
    public static CollectMode fromCode(String code) {
        for (CollectMode mode : values()) {
            if (mode.getCode().equals(code)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("不支持的采集模式: " + code);
    }
}
