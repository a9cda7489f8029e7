/*
 * Builds the reply to an upload. A reply is either a failure that carries only a reason, or an
 * accepted asynchronous task with its sub-task and main-task ids. Null fields are left out of the
 * JSON, but success is a primitive and is always written.
 */
package com.weldanex.task.print.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * [已废弃] multipart 上传归档响应
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(description = "multipart 上传归档响应")
public class OfdUploadResponse {

    @Schema(description = "是否受理成功")
    private boolean success;

    @Schema(description = "失败原因")
    private String errorMessage;

    @Schema(description = "子任务ID")
    private String taskId;

    @Schema(description = "主任务ID")
    private String mainTaskId;

    @Schema(description = "任务状态（大写）", example = "PROCESSING")
    private String status;

    public static OfdUploadResponse fail(String errorMessage) {
        OfdUploadResponse resp = new OfdUploadResponse();
        resp.setSuccess(false);
        resp.setErrorMessage(errorMessage);
        return resp;
    }

    /**
     * Status is always PROCESSING here, because success only means the task was accepted;
     * errorMessage stays null and so is omitted from the JSON.
     */
    public static OfdUploadResponse okAsync(String taskId, String mainTaskId) {
        OfdUploadResponse resp = new OfdUploadResponse();
        resp.setSuccess(true);
        resp.setTaskId(taskId);
        resp.setMainTaskId(mainTaskId);
        resp.setStatus("PROCESSING");
        return resp;
    }
}
