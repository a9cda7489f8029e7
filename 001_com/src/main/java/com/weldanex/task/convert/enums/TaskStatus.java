/*
 * Lists the states a task and its callback can be in, and answers which actions each state allows;
 * retry, pause, resume and cancel are each decided from this constant alone. Cancel is defined as
 * the negation of the final-state check, so adding a final state also changes what can be
 * cancelled.
 */
package com.weldanex.task.convert.enums;

/**
 * 任务状态枚举
 */
public enum TaskStatus {
    
    /**
     * 待处理
     */
    PENDING("pending", "待处理"),
    
    /**
     * 处理中
     */
    PROCESSING("processing", "处理中"),
    
    /**
     * 成功
     */
    SUCCESS("success", "成功"),
    
    /**
     * 失败
     */
    FAILED("failed", "失败"),
    
    /**
     * 重试等待
     */
    RETRY_WAITING("retry_waiting", "重试等待"),

    /**
     * 已暂停
     */
    PAUSED("paused", "已暂停"),

    /**
     * 已取消
     */
    CANCELLED("cancelled", "已取消"),

    /**
     * 回调中
     */
    CALLBACK_PENDING("callback_pending", "回调中"),

    /**
     * 回调成功
     */
    CALLBACK_SUCCESS("callback_success", "回调成功"),

    /**
     * 回调失败
     */
    CALLBACK_FAILED("callback_failed", "回调失败"),

    /**
     * 已清理
     */
    CLEANED("cleaned", "已清理");
    
    private final String code;
    private final String description;
    
    TaskStatus(String code, String description) {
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
     * Uses an exact, case-sensitive match; a null or unrecognised code quietly maps to PENDING
     * instead of failing.
     */
    public static TaskStatus fromCode(String code) {
        for (TaskStatus status : values()) {
            if (status.getCode().equals(code)) {
                return status;
            }
        }
        return PENDING;
    }

    /**
     * 是否为最终状态（不会再改变）
     */
    public boolean isFinalState() {
        // FAILED, PAUSED and RETRY_WAITING are not final, so they stay cancellable.
        // CALLBACK_FAILED is final, so canCancel rejects it while canRetry still accepts it.
        return this == SUCCESS || this == CANCELLED || this == CALLBACK_SUCCESS ||
               this == CALLBACK_FAILED || this == CLEANED;
    }

    /**
     * 是否可重试
     */
    public boolean canRetry() {
        return this == FAILED || this == RETRY_WAITING || this == CALLBACK_FAILED;
    }

    /**
     * 是否可暂停
     */
    public boolean canPause() {
        // FAILED and PAUSED are not in this set, so neither can be paused again.
        return this == PENDING || this == PROCESSING || this == RETRY_WAITING;
    }

    /**
     * 是否可恢复
     */
    public boolean canResume() {
        return this == PAUSED;
    }

    /**
     * 是否可取消
     */
    public boolean canCancel() {
        return !isFinalState();
    }
}
