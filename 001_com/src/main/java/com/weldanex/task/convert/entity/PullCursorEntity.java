/*
 * Maps one schedule_pull_cursor row, which keeps the last pulled item id for one HTTP source and
 * one job, together with the time that value last changed.
 */
package com.weldanex.task.convert.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * HTTP 拉取游标（schedule_pull_cursor）：每个 HTTP 数据源一行，记录上次拉取到的最后条目ID。
 */
@Data
@TableName("schedule_pull_cursor")
public class PullCursorEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    /** HTTP 数据源ID（schedule_http_source.id） */
    private Long sourceId;

    /** 定时任务ID */
    private Long jobId;

    /** 游标值：上次拉取的最后条目ID */
    private String cursorValue;

    /**
     * The time of the last cursor change, as a LocalDateTime with no zone.
     */
    private LocalDateTime updateTime;
}
