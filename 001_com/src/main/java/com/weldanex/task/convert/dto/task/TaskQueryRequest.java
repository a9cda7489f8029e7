/*
 * Paging and filter parameters for a task search. pageNum and pageSize start at 1 and 10, but an
 * explicit null sent by the client replaces them, and the string filters default to null.
 */
package com.weldanex.task.convert.dto.task;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/**
 * 任务查询请求DTO
 */
@Data
@Schema(description = "任务查询请求参数")
public class TaskQueryRequest {

    @Schema(description = "页码，默认1", example = "1")
    private Integer pageNum = 1;

    @Schema(description = "每页大小，默认10", example = "10")
    private Integer pageSize = 10;

    @Schema(description = "任务ID")
    private String taskId;

    @Schema(description = "任务类型编码")
    private String taskType;

    @Schema(description = "任务状态")
    private String status;

    @Schema(description = "业务标识")
    private String bizId;

    @Schema(description = "应用Key")
    private String appKey;
}
