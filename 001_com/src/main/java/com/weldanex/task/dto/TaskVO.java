/*
 * Task as returned by the API: the stored task columns copied by name, plus derived values such as
 * descriptions, action flags and sub-task counts. A main task can hold its sub-tasks in subTasks,
 * each another TaskVO, and parentTaskId links a sub-task back to its parent.
 */
package com.weldanex.task.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * 任务视图（由 TaskEntity 按同名属性复制，再补充衍生字段）
 */
@Data
@Schema(description = "任务信息")
public class TaskVO {

    @Schema(description = "任务ID")
    private String taskId;

    @Schema(description = "父任务ID（子任务才有）")
    private String parentTaskId;

    @Schema(description = "任务类型")
    private String taskType;

    @Schema(description = "任务类型描述")
    private String taskTypeDesc;

    @Schema(description = "任务状态")
    private String status;

    @Schema(description = "任务状态描述")
    private String statusDesc;

    @Schema(description = "优先级")
    private Integer priority;

    @Schema(description = "业务ID")
    private String bizId;

    @Schema(description = "业务类型")
    private String bizType;

    @Schema(description = "进度(0-100)")
    private Integer progress;

    /**
     * Compared with maxRetryCount. For example, 2 of 3 leaves one more attempt.
     */
    @Schema(description = "已重试次数")
    private Integer retryCount;

    @Schema(description = "最大重试次数")
    private Integer maxRetryCount;

    @Schema(description = "下次重试时间")
    private LocalDateTime nextRetryTime;

    @Schema(description = "错误信息")
    private String errorMessage;

    @Schema(description = "结果文件路径")
    private String resultFilePath;

    @Schema(description = "结果文件名")
    private String resultFileName;

    @Schema(description = "结果文件大小")
    private Long resultFileSize;

    @Schema(description = "OFD文件路径")
    private String ofdFilePath;

    @Schema(description = "回调地址")
    private String callbackUrl;

    @Schema(description = "回调状态")
    private String callbackStatus;

    @Schema(description = "监控目录ID")
    private Long directoryId;

    @Schema(description = "是否OCR")
    private Boolean needOcr;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "创建时间")
    private LocalDateTime createTime;

    @Schema(description = "开始时间")
    private LocalDateTime startTime;

    @Schema(description = "结束时间")
    private LocalDateTime endTime;

    @Schema(description = "更新时间")
    private LocalDateTime updateTime;

    @Schema(description = "耗时（毫秒）")
    private Long duration;

    /**
     * Boolean wrappers, so a flag left unset is null, not false.
     */
    @Schema(description = "是否可重试")
    private Boolean canRetry;

    @Schema(description = "是否可暂停")
    private Boolean canPause;

    @Schema(description = "是否可恢复")
    private Boolean canResume;

    @Schema(description = "是否可取消")
    private Boolean canCancel;

    /**
     * With Lombok on a Boolean wrapper the getter is getIsMainTask, so Jackson writes the JSON key
     * isMainTask.
     */
    @Schema(description = "是否主任务")
    private Boolean isMainTask;

    /**
     * A map of arbitrary values, serialized as a nested JSON object under the same keys.
     */
    @Schema(description = "业务数据（来自inputParams）")
    private Map<String, Object> businessData;

    @Schema(description = "子任务数")
    private Integer subTaskCount;

    @Schema(description = "成功子任务数")
    private Integer subTaskSuccessCount;

    @Schema(description = "失败子任务数")
    private Integer subTaskFailedCount;

    /**
     * Recursive: each element is a full TaskVO and can carry its own subTasks.
     */
    @Schema(description = "子任务列表")
    private List<TaskVO> subTasks;
}
