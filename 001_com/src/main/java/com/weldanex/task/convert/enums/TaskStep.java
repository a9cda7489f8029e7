/*
 * Defines the ordered steps a task walks through and how to advance between them. Each step has an
 * order number, the next step is found by searching for order plus one, and COMPLETED is the
 * terminal step. Orders 1 to 10 are contiguous, so repeated getNextStep calls from UPLOAD visit
 * every step once before reaching COMPLETED.
 */
package com.weldanex.task.convert.enums;

/**
 * 任务步骤枚举
 * 定义任务执行时各个步骤的流转顺序
 */
public enum TaskStep {

    /**
     * 文件上传
     */
    UPLOAD("upload", "文件上传", 1),

    /**
     * 文档转换
     */
    CONVERT("convert", "文档转换", 2),

    /**
     * OFD生成
     */
    GENERATE("generate", "OFD生成", 3),

    /**
     * 语义提取
     */
    SEMANTIC_EXTRACT("semantic_extract", "语义提取", 4),

    /**
     * OCR识别
     */
    OCR("ocr", "OCR识别", 5),

    /**
     * 电子签名
     */
    SIGN("sign", "电子签名", 6),

    /**
     * 文件合并
     */
    MERGE("merge", "文件合并", 7),

    /**
     * 文件拆分
     */
    SPLIT("split", "文件拆分", 8),

    /**
     * 数据上报
     */
    REPORT("report", "数据上报", 9),

    /**
     * 回调通知
     */
    CALLBACK("callback", "回调通知", 10),

    /**
     * 任务完成
     */
    COMPLETED("completed", "任务完成", 99);

    private final String code;
    private final String name;
    private final int order;

    TaskStep(String code, String name, int order) {
        this.code = code;
        this.name = name;
        this.order = order;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Matching ignores case, so "OCR" and "ocr" both give OCR; a null or unknown code gives null.
     */
    public static TaskStep fromCode(String code) {
        if (code == null) return null;
        for (TaskStep step : values()) {
            if (step.getCode().equalsIgnoreCase(code)) {
                return step;
            }
        }
        return null;
    }

    /**
     * 获取第一个步骤
     */
    public static TaskStep getFirstStep() {
        return UPLOAD;
    }

    /**
     * 获取下一个步骤（按顺序号加一查找，找不到则为任务完成）
     */
    public TaskStep getNextStep() {
        // For example, SPLIT has order 8, so the search finds REPORT at 9. CALLBACK at 10 finds
        // nothing at 11, and COMPLETED at 99 finds nothing at 100, so both return COMPLETED.
        for (TaskStep step : values()) {
            if (step.getOrder() == order + 1) {
                return step;
            }
        }
        return COMPLETED;
    }

    /**
     * 是否为最后一个步骤
     */
    public boolean isLastStep() {
        return this == COMPLETED;
    }
}
