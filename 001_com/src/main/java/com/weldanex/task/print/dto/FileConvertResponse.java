/*
 * Answer to a file conversion request: a success flag plus either an error message or the task ids
 * to poll. NON_NULL drops null fields from the JSON, so a failure response carries only success
 * and errorMessage. The primitive success field is always written.
 */
package com.weldanex.task.print.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 文件转换归档响应（JSON）：同步受理后返回 taskId，归档注册异步进行。
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(description = "文件转换归档响应")
public class FileConvertResponse {

    @Schema(description = "是否受理成功")
    private boolean success;

    @Schema(description = "失败原因")
    private String errorMessage;

    @Schema(description = "子任务ID（查询进度用）")
    private String taskId;

    @Schema(description = "主任务ID")
    private String mainTaskId;

    @Schema(description = "任务状态（大写）", example = "PROCESSING")
    private String status;

    @Schema(description = "源文件类型")
    private String fileType;

    @Schema(description = "一级分类编码")
    private String categoryCode;

    @Schema(description = "一级分类名称")
    private String categoryName;

    @Schema(description = "二级分类编码（业务线编码）")
    private String businessLineCode;

    @Schema(description = "二级分类名称（业务线名称）")
    private String businessLineName;

    @Schema(description = "提示信息")
    private String warning;

    public static FileConvertResponse fail(String errorMessage) {
        FileConvertResponse resp = new FileConvertResponse();
        resp.setSuccess(false);
        resp.setErrorMessage(errorMessage);
        return resp;
    }

    /**
     * Acceptance answer with success true, both ids and status PROCESSING. The classification and
     * warning fields stay null and are left out of the JSON unless a caller sets them.
     */
    public static FileConvertResponse processing(String taskId, String mainTaskId) {
        FileConvertResponse resp = new FileConvertResponse();
        resp.setSuccess(true);
        resp.setTaskId(taskId);
        resp.setMainTaskId(mainTaskId);
        resp.setStatus("PROCESSING");
        return resp;
    }
}
