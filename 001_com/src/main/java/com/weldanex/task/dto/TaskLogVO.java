/*
 * Log entry shown for a task: what happened (type, action, status, level), the payloads exchanged
 * and the stack trace.
 */
package com.weldanex.task.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 任务日志视图（由 TaskLogEntity 按同名属性复制）
 */
@Data
@Schema(description = "任务日志")
public class TaskLogVO {

    @Schema(description = "日志ID")
    private Long id;

    @Schema(description = "任务ID")
    private String taskId;

    @Schema(description = "日志类型：call/execute/callback/retry/file/sync")
    private String logType;

    /**
     * Display label for logType. It is filled by property-name copying only if the source object
     * has a property with this name.
     */
    @Schema(description = "日志类型描述")
    private String logTypeDesc;

    @Schema(description = "日志级别")
    private String level;

    @Schema(description = "操作")
    private String action;

    @Schema(description = "状态")
    private String status;

    @Schema(description = "日志内容")
    private String message;

    @Schema(description = "请求数据")
    private String requestData;

    @Schema(description = "响应数据")
    private String responseData;

    /**
     * Milliseconds, held as a Long so a missing timing stays null.
     */
    @Schema(description = "耗时（毫秒）")
    private Long duration;

    @Schema(description = "异常堆栈")
    private String stackTrace;

    @Schema(description = "创建时间")
    private LocalDateTime createTime;
}
