/*
 * One execution-log row of a scheduled job, joined with that job's configuration in scheduleJob.
 */
package com.weldanex.task.convert.vo;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.weldanex.task.convert.entity.ScheduleJobEntity;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.Date;

/**
 * 定时任务执行日志（联表 schedule_job）
 */
@Data
@Schema(description = "定时任务执行日志（含任务配置）")
public class ScheduleJobLogVO {

    /**
     * Long ids are written as JSON strings so that browser JavaScript, whose numbers are exact
     * only up to 2^53, keeps every digit.
     */
    @Schema(description = "日志ID")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long logId;

    @Schema(description = "任务ID")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long jobId;

    @Schema(description = "spring bean名称")
    private String beanName;

    @Schema(description = "参数")
    private String params;

    @Schema(description = "状态：1 成功，0 失败")
    private Integer status;

    @Schema(description = "失败信息")
    private String error;

    @Schema(description = "耗时（毫秒）")
    private Integer times;

    /**
     * Serialized as yyyy-MM-dd HH:mm:ss in GMT+8 whatever the server zone is. For example, an
     * instant at 00:30 UTC prints as 08:30.
     */
    @Schema(description = "创建时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;

    @Schema(description = "任务配置（schedule_job）")
    private ScheduleJobEntity scheduleJob;
}
