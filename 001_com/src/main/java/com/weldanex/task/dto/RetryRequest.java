/*
 * Carries an optional reason and operator name for retrying a task. Neither field is validated.
 */
package com.weldanex.task.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/**
 * 任务重试请求
 */
@Data
@Schema(description = "任务重试请求")
public class RetryRequest {

    @Schema(description = "重试原因")
    private String reason;

    @Schema(description = "操作人")
    private String operator;
}
