/*
 * Enumerates the kinds of task, pairing each lowercase code with a Chinese label and resolving
 * stored codes back to constants.
 */
package com.weldanex.task.convert.enums;

/**
 * 任务类型枚举
 */
public enum TaskType {

    /** 模板生成 */
    GENERATE("generate", "模板生成"),
    /** 格式转换 */
    CONVERT("convert", "格式转换"),
    /** HTML转OFD */
    HTML("html", "HTML转OFD"),
    /** 文档推送 */
    PUSH("push", "文档推送"),
    /** 文档合并 */
    MERGE("merge", "文档合并"),
    /** 文档拆分 */
    SPLIT("split", "文档拆分"),
    /** 目录监控 */
    MONITOR("monitor", "目录监控"),
    /** 文件处理 */
    FILE_PROCESS("file_process", "文件处理"),
    /** 定时采集（主任务） */
    SCHEDULE("schedule", "定时采集"),
    /** 定时采集子任务 */
    SCHEDULE_SUB("schedule_sub", "定时子任务"),
    /** 手动上传 */
    MANUAL_UPLOAD("manual_upload", "手动上传"),
    /** 其他任务 */
    OTHER("other", "其他任务");

    private final String code;
    private final String description;

    TaskType(String code, String description) {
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
     * Uses an exact, case-sensitive match over all constants. Null, an upper-case variant such as
     * "GENERATE", or any unknown code falls back to OTHER rather than null, so an unrecognised
     * type looks the same as a real OTHER task.
     */
    public static TaskType fromCode(String code) {
        for (TaskType type : values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        return OTHER;
    }
}
