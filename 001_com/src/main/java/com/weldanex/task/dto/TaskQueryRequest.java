/*
 * Carries the filter and paging criteria for a task search. Lombok's @Data generates the getters,
 * setters, equals, hashCode and toString, so the class declares only fields. The defaults named in
 * the schema descriptions are not assigned here, so every field starts as null until a caller or
 * the request binding sets it.
 */
package com.weldanex.task.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 任务查询请求
 */
@Data
@Schema(description = "任务查询请求")
public class TaskQueryRequest {
    @Schema(description = "任务类型：manual_upload/schedule/schedule_sub/monitor/file_process等")
    private String taskType;

    @Schema(description = "任务状态：pending/processing/success/failed/retry_waiting/paused/cancelled")
    private String status;

    @Schema(description = "父任务ID（查询子任务时使用），默认只查主任务，传值则查指定父任务下的所有任务")
    private String parentTaskId;

    @Schema(description = "是否仅查询主任务，默认true")
    private Boolean mainTaskOnly;

    @Schema(description = "创建时间起始")
    private LocalDateTime createTimeStart;

    @Schema(description = "创建时间截止")
    private LocalDateTime createTimeEnd;

    @Schema(description = "关键词搜索（支持备注和业务ID模糊匹配）")
    private String keyword;

    @Schema(description = "业务线ID")
    private Long businessLineId;

    @Schema(description = "监控目录ID")
    private Long directoryId;

    @Schema(description = "调度任务ID")
    private Long scheduleJobId;

    /**
     * Boxed Integer, not int, so an omitted page number stays null and can be told apart from an
     * explicit 0.
     */
    @Schema(description = "页码，默认1")
    private Integer pageNum;

    @Schema(description = "每页大小，默认20")
    private Integer pageSize;
}
