/*
 * Holds one row of the monitor_directory table, describing a watched directory: its path, file
 * pattern, processing type, linked template, business line and data set, output directory and
 * event types. MyBatis-Plus maps the fields to columns, Jackson shapes the JSON form and the
 * Swagger annotations describe it in the API schema. Enablement is kept in two fields, the Boolean
 * enabled and the Integer status. enable() and disable() set both together, and
 * isEffectivelyEnabled() needs both to agree. The process-type helpers compare processType against
 * the three string constants.
 */
package com.weldanex.task.convert.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 监控目录实体类
 */
@TableName("monitor_directory")
@Schema(description = "监控目录实体")
public class MonitorDirectoryEntity implements Serializable {
    
    private static final long serialVersionUID = 1L;

    // 状态常量
    public static final Integer STATUS_NORMAL = 1;
    /**
     * Values written to status by enable() and disable(); isEffectivelyEnabled() accepts only
     * STATUS_NORMAL.
     */
    public static final Integer STATUS_DISABLED = 0;
    
    // 任务处理类型常量
    public static final String PROCESS_TYPE_CONVERT = "convert";
    /**
     * Matched case-sensitively by isConvertType, isGenerateType and isHtmlType, so "Convert"
     * matches none of them.
     */
    public static final String PROCESS_TYPE_GENERATE = "generate";
    public static final String PROCESS_TYPE_HTML = "html";
    
    /**
     * Serialized as a JSON string, so a 64-bit id keeps all its digits in clients that read
     * numbers as doubles.
     */
    @Schema(description = "目录ID")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;
    
    @Schema(description = "监控目录路径")
    private String directoryPath;
    
    @Schema(description = "目录名称")
    private String directoryName;

    @Schema(description = "文件匹配模式")
    private String filePattern;

    @Schema(description = "任务处理类型convert/generate")
    private String processType;

    /**
     * ALWAYS writes the key even when unset, giving "templateId": null rather than dropping it.
     */
    @Schema(description = "关联模板ID，JSON 为 templateId 字符串")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonSerialize(using = ToStringSerializer.class)
    private Long templateId;

    /**
     * On input either businessLineId or busLineId fills this field. Output always uses
     * businessLineId, as a string, or null when unset.
     */
    @Schema(description = "关联业务线ID，库字段 business_line_id；JSON 为 businessLineId 字符串；请求可传 busLineId")
    @JsonAlias("busLineId")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonSerialize(using = ToStringSerializer.class)
    private Long businessLineId;

    /** 与 business_line 联表得到的名称，不落库 */
    @TableField(exist = false)
    @Schema(description = "业务线名称（联表 business_line.name，不入库）")
    private String busLineName;
    
    @Schema(description = "数据集ID")
    private Long dataSetId;
    
    @Schema(description = "输出目录路径")
    private String outputDirectory;
    
    /**
     * Works together with status. Setting only one of them through its setter can leave a
     * directory that isEffectivelyEnabled() reports as off.
     */
    @Schema(description = "操作状态")
    private Boolean enabled;

    @Schema(description = "状态标识：1启用，0禁用")
    private Integer status;

    @Schema(description = "创建时间")
    private LocalDateTime createTime;
    
    @Schema(description = "更新时间")
    private LocalDateTime updateTime;
    
    @Schema(description = "备注")
    private String remark;

    @Schema(description = "监控事件类型")
    private String eventTypes;

    
    /**
     * 检查目录是否处于启用状态
     */
    public boolean isEffectivelyEnabled() {
        // All four checks must pass. For example, enabled true with status 0 gives false, and
        // enabled true with status null gives false at the null check.
        return this.enabled != null && this.enabled && 
               this.status != null && this.status == STATUS_NORMAL;
    }
    
    /**
     * 启用目录
     */
    public void enable() {
        // Sets both flags so that isEffectivelyEnabled() returns true afterwards.
        this.enabled = true;
        this.status = STATUS_NORMAL;
    }
    
    /**
     * 禁用目录
     */
    public void disable() {
        // Sets both flags back, so either one alone is enough to make isEffectivelyEnabled()
        // false.
        this.enabled = false;
        this.status = STATUS_DISABLED;
    }
    
    // 便捷方法：检查处理类型
    public boolean isConvertType() {
        // The constant is the receiver of equals, so a null processType returns false instead of
        // throwing.
        return PROCESS_TYPE_CONVERT.equals(this.processType);
    }
    
    public boolean isGenerateType() {
        return PROCESS_TYPE_GENERATE.equals(this.processType);
    }
    
    public boolean isHtmlType() {
        return PROCESS_TYPE_HTML.equals(this.processType);
    }
    
    // Getters and Setters
    public Long getId() {
        return id;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    
    public String getDirectoryName() {
        return directoryName;
    }
    
    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }
    
    public String getDirectoryPath() {
        return directoryPath;
    }
    
    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }
    
    public String getFilePattern() {
        return filePattern;
    }
    
    public void setFilePattern(String filePattern) {
        this.filePattern = filePattern;
    }
    
    public String getProcessType() {
        return processType;
    }
    
    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getBusinessLineId() {
        return businessLineId;
    }

    public void setBusinessLineId(Long businessLineId) {
        this.businessLineId = businessLineId;
    }

    public String getBusLineName() {
        return busLineName;
    }

    public void setBusLineName(String busLineName) {
        this.busLineName = busLineName;
    }
    
    public Long getDataSetId() {
        return dataSetId;
    }
    
    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }
    
    public String getOutputDirectory() {
        return outputDirectory;
    }
    
    public void setOutputDirectory(String outputDirectory) {
        this.outputDirectory = outputDirectory;
    }
    
    public String getScanConfig() {
        return null;
    }
    
    public void setScanConfig(String scanConfig) {
        // 空实现
    }
    
    public Boolean getEnabled() {
        return enabled;
    }
    
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Reads the same status field as getStatus(), not the Boolean enabled field.
     */
    public Integer getEnabledStatus() {
        return status;
    }
    
    /**
     * Writes the status field, the same one setStatus() writes, even though the parameter is named
     * enabled.
     */
    public void setEnabledStatus(Integer enabled) {
        this.status = enabled;
    }
    
    public String getRemark() {
        return remark;
    }
    
    public void setRemark(String remark) {
        this.remark = remark;
    }
    
    public LocalDateTime getCreateTime() {
        return createTime;
    }
    
    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }
    
    public LocalDateTime getUpdateTime() {
        return updateTime;
    }
    
    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }

    public String getEventTypes() {
        return eventTypes;
    }

    public void setEventTypes(String eventTypes) {
        this.eventTypes = eventTypes;
    }

    /**
     * Gives the raw status value, which may be null. Use isEffectivelyEnabled() when both flags
     * matter.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
