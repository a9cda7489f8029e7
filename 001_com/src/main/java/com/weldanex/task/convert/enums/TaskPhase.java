/*
 * Names the milestones a task passes through, each with a lowercase code, a Chinese label and an
 * order number. The order runs from collection through reporting, with 98 and 99 used for the two
 * end states. Order values are not unique: upload completion and monitor discovery share 4, and
 * the convert and generate pairs both use 5 and 6, so order alone cannot identify a phase.
 */
package com.weldanex.task.convert.enums;

/**
 * 任务执行阶段枚举
 */
public enum TaskPhase {

    // 数据采集阶段
    DATA_COLLECTION_START("data_collection_start", "数据采集开始", 1),
    DATA_COLLECTION_COMPLETE("data_collection_complete", "数据采集完成", 2),

    // 子任务阶段
    SUBTASK_CREATED("subtask_created", "子任务创建", 3),

    // 文件获取阶段
    FILE_UPLOAD_COMPLETE("file_upload_complete", "文件上传完成", 4),
    MONITOR_FILE_DISCOVERED("monitor_file_discovered", "监控目录发现文件", 4), // 监控

    // 文件转换阶段
    CONVERT_START("convert_start", "开始转换", 5),
    CONVERT_COMPLETE("convert_complete", "转换完成", 6),
    GENERATE_START("generate_start", "开始生成", 5),
    GENERATE_COMPLETE("generate_complete", "生成完成", 6),

    // 语义提取、签名与OCR阶段
    SEMANTIC_EXTRACT_START("semantic_extract_start", "开始语义提取", 7),
    SEMANTIC_EXTRACT_COMPLETE("semantic_extract_complete", "语义提取完成", 8),
    SIGN_START("sign_start", "开始签名", 9),
    SIGN_COMPLETE("sign_complete", "签名完成", 10),
    OCR_START("ocr_start", "开始OCR", 11),
    OCR_COMPLETE("ocr_complete", "OCR完成", 12),

    // 结果上报
    REPORT_START("report_start", "开始上报", 13),
    REPORT_COMPLETE("report_complete", "上报完成", 14),

    // 最终状态
    TASK_SUCCESS("task_success", "任务成功", 98),
    TASK_FAILED("task_failed", "任务失败", 99);

    private final String code;
    private final String description;
    private final int order;

    TaskPhase(String code, String description, int order) {
        this.code = code;
        this.description = description;
        this.order = order;
    }

    public String getCode() { return code; }
    public String getDescription() { return description; }
    public int getOrder() { return order; }

    /**
     * Runs a linear, exact, case-sensitive search over all constants. It returns null rather than
     * a default for a null or unknown code, so callers must check the result.
     */
    public static TaskPhase fromCode(String code) {
        for (TaskPhase phase : values()) {
            if (phase.getCode().equals(code)) {
                return phase;
            }
        }
        return null;
    }
}
