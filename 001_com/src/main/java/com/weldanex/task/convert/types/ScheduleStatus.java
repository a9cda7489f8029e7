package com.weldanex.task.convert.types;

/**
 * 定时任务状态（schedule_job.status）：与 ScheduleJobController 写入的值一致，1 启用，0 暂停
 */
public enum ScheduleStatus {
    /** 正常（启用） */
    NORMAL(1),
    /** 暂停 */
    PAUSE(0);

    /**
     * The stored number is this value, not ordinal(). NORMAL is declared first but maps to 1.
     */
    private final Integer value;

    ScheduleStatus(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
