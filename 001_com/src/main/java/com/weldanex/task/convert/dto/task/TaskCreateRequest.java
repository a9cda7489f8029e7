/*
 * Carries the caller's parameters for creating one task and is bound from a request body. Only
 * taskType must be non-blank, via @NotBlank. Priority starts at 5 through its field initializer.
 * Every other field stays null unless the caller supplies it. The @Schema annotations only
 * describe the fields for the generated API documentation and do not check any values.
 */
package com.weldanex.task.convert.dto.task;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.util.Map;

/**
 * 任务创建请求DTO
 *
 */
@Schema(description = "任务创建请求参数")
public class TaskCreateRequest {

    /**
     * 任务类型编码(generate/convert/push/merge/split/other)
     */
    @NotBlank(message = "任务类型编码不能为空")
    @Schema(description = "任务类型编码generate/convert/push/merge/split/other", requiredMode = Schema.RequiredMode.REQUIRED, example = "generate")
    private String taskType;

    /**
     * 任务优先级(1-10)，默认为5
     */
    @Schema(description = "任务优先级1-10，默认为5", example = "5")
    private Integer priority = 5;

    /**
     * 业务标识（如订单号，用于业务关联）
     */
    @Schema(description = "业务关联标识，例如订单号等唯一标识", example = "ORDER_20240126001")
    private String bizId;

    /**
     * 业务类型
     */
    @Schema(description = "业务类型", example = "medical_report")
    private String bizType;

    /**
     * 任务输入参数
     */
    @Schema(description = "任务输入参数", example = "{\"templateId\": 1, \"data\": {}}")
    private Map<String, Object> inputParams;

    /**
     * 回调URL（任务完成后通知调用方）
     */
    @Schema(description = "回调URL，任务完成后通知调用方", example = "http://third-party/callback")
    private String callbackUrl;

    /**
     * 最大重试次数，默认为0不重试
     */
    @Schema(description = "最大重试次数，默认为0不重试", example = "3")
    private Integer maxRetryCount;

    /**
     * 文件保留时长(小时)，超过后自动清理临时文件
     */
    @Schema(description = "文件保留时长(小时)，超过后自动清理临时文件", example = "24")
    private Integer fileRetentionHours;

    /**
     * 备注
     */
    @Schema(description = "备注")
    private String remark;

    /**
     * 父级任务ID，用于子任务关联主任务
     */
    @Schema(description = "父级任务ID，用于子任务关联主任务")
    private String parentTaskId;

    /**
     * 监控目录ID，用于目录监控任务关联
     */
    @Schema(description = "监控目录ID，用于目录监控任务关联")
    private Long directoryId;

    /**
     * 任务链ID
     */
    @Schema(description = "任务链ID")
    private String chainId;

    /**
     * 是否需要语义提取
     */
    @Schema(description = "是否需要语义提取")
    private Boolean needSemantic;

    /**
     * 是否需要电子签名
     */
    @Schema(description = "是否需要电子签名")
    private Boolean needSign;

    /**
     * 是否需要OCR识别
     */
    @Schema(description = "是否需要OCR识别")
    private Boolean needOcr;

    // getter/setter

    public String getTaskType() { return taskType; }
    public void setTaskType(String taskType) { this.taskType = taskType; }
    public Integer getPriority() { return priority; }
    /**
     * Any explicit value replaces the default of 5, including null if the request sends one. The
     * 1–10 range appears only in the schema description, and no annotation here checks it.
     */
    public void setPriority(Integer priority) { this.priority = priority; }
    public String getBizId() { return bizId; }
    public void setBizId(String bizId) { this.bizId = bizId; }
    public String getBizType() { return bizType; }
    public void setBizType(String bizType) { this.bizType = bizType; }
    public Map<String, Object> getInputParams() { return inputParams; }
    /**
     * Stores the caller's map reference as given, so the request and whoever set it share the same
     * map object.
     */
    public void setInputParams(Map<String, Object> inputParams) { this.inputParams = inputParams; }
    public String getCallbackUrl() { return callbackUrl; }
    public void setCallbackUrl(String callbackUrl) { this.callbackUrl = callbackUrl; }
    public Integer getMaxRetryCount() { return maxRetryCount; }
    /**
     * Unlike priority, this field has no initializer, so it stays null when the request omits it,
     * even though the description speaks of a default of 0.
     */
    public void setMaxRetryCount(Integer maxRetryCount) { this.maxRetryCount = maxRetryCount; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public String getParentTaskId() { return parentTaskId; }
    /**
     * Kept as a String identifier, while directoryId below is a Long, so parent-task and directory
     * references use different key types.
     */
    public void setParentTaskId(String parentTaskId) { this.parentTaskId = parentTaskId; }
    public Long getDirectoryId() { return directoryId; }
    public void setDirectoryId(Long directoryId) { this.directoryId = directoryId; }
    public Integer getFileRetentionHours() { return fileRetentionHours; }
    /**
     * Counted in hours, as the description states, for example 24 for one day. It is null when
     * omitted because it has no initializer.
     */
    public void setFileRetentionHours(Integer fileRetentionHours) { this.fileRetentionHours = fileRetentionHours; }
    public String getChainId() { return chainId; }
    public void setChainId(String chainId) { this.chainId = chainId; }
    public Boolean getNeedSemantic() { return needSemantic; }
    /**
     * Each of the three flags is a Boolean wrapper, so it has three states: null when omitted,
     * true, or false.
     */
    public void setNeedSemantic(Boolean needSemantic) { this.needSemantic = needSemantic; }
    public Boolean getNeedSign() { return needSign; }
    public void setNeedSign(Boolean needSign) { this.needSign = needSign; }
    public Boolean getNeedOcr() { return needOcr; }
    public void setNeedOcr(Boolean needOcr) { this.needOcr = needOcr; }
}
