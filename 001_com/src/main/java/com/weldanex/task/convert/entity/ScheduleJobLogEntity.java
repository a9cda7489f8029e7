/*
 * Maps one schedule_job_log row, which records a single run of a scheduled job: the bean that ran,
 * its parameters, success or failure with the error text, and the time taken in milliseconds.
 * logId is the key and is marked with @TableId because it is not called id. createTime is a
 * java.util.Date, so the GMT+8 setting shifts it when it is written as text.
 */
package com.weldanex.task.convert.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 定时任务执行日志（schedule_job_log），由 ScheduleJobLogRecorder 写入
 */
@Data
@TableName("schedule_job_log")
@Schema(description = "定时任务执行日志")
public class ScheduleJobLogEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 日志ID */
    @TableId
    @JsonSerialize(using = ToStringSerializer.class)
    private Long logId;

    /** 任务ID */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long jobId;

    /** spring bean名称 */
    private String beanName;

    /** 参数 */
    private String params;

    /** 状态：1 成功，0 失败 */
    private Integer status;

    /** 失败信息 */
    private String error;

    /** 耗时（毫秒） */
    private Integer times;

    /** 创建时间 */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;
}
