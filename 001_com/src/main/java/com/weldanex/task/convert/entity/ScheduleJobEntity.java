/*
 * Maps the schedule_job table through MyBatis-Plus and describes one scheduled job: the Spring
 * bean to run and its parameters, the cron expression, the data collection window, the linked
 * business line and dataset, the processing type and where output is stored. Lombok @Data
 * generates the accessors, and Jackson annotations shape the JSON form. Long ids are written as
 * strings so their digits survive in JavaScript clients. The business-line id is reachable in JSON
 * only through a renamed getter and setter pair. Fields marked exist = false are filled for
 * display and are not columns.
 */
package com.weldanex.task.convert.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 定时任务
 *
 */
@Data
@TableName("schedule_job")
@Schema(description = "定时任务实体")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleJobEntity implements Serializable {
	private static final long serialVersionUID = 1L;
    /**
     * 任务调度参数key
     */
    public static final String JOB_PARAM_KEY = "JOB_PARAM_KEY";

    /**
     * Primary key; besides the generated jobId property, getId exposes the same value as "id", so
     * JSON carries both keys.
     */
    @TableId
    @JsonSerialize(using = ToStringSerializer.class)
    private Long jobId;
    /**
     * 任务名称
     */
    @Schema(description = "任务名称")
    private String name;
    /**
     * bean名称
     */
	@NotBlank(message="bean名称不能为空")
    @Schema(description = "spring bean名称")
    private String beanName;
    /**
     * 参数
     */
    private String params;
    /**
     * cron表达式
     */
	@NotBlank(message="cron表达式不能为空")
    @Schema(description = "cron表达式")
    private String cronExpression;
    /**
     * 任务执行类型（1-立即执行,2-定时执行）
     */
    @Schema(description = "任务执行类型(1-立即执行,2-定时执行)")
    private Integer type;
    /**
     * 数据采集开始时间
     */
    @Schema(description = "数据采集开始时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime dataStartTime;
    /**
     * 数据采集结束时间
     */
    @Schema(description = "数据采集结束时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime dataEndTime;
    /**
     * 业务线ID
     */
    @NotNull(message = "业务线ID不能为空（请求可传 businessLineId 或 busLineId，对应库字段 register_index_id）")
    /**
     * 关联业务线ID（业务线）
     * 数据库字段: register_index_id
     * 前端请使用 JSON 字段名 businessLineId；兼容别名：busLineId、registerIndexId
     */
    @Schema(description = "关联业务线ID（业务线），库字段 register_index_id；JSON 字段 businessLineId，兼容别名 busLineId/registerIndexId")
    @JsonIgnore
    private Long registerIndexId;
    /**
     * 关联数据集ID（对应 dataCollection 的 id）
     * 数据库字段: data_set_id
     * 与 data_collection 表的 id 字段关联
     * JSON 中以字符串形式输出
     */
    @Schema(description = "关联数据集ID（data_collection.id），库字段 data_set_id；JSON 字段名 dataSetId，字符串形式")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonSerialize(using = ToStringSerializer.class)
    private Long dataSetId;
    /**
     * 业务线名称（仅用于展示，不入库）
     */
    @TableField(exist = false)
    @Schema(description = "业务线名称（仅展示，不入库）")
    private String busLineName;
    /**
     * 数据集名称（仅用于展示，不入库）
     */
    @TableField(exist = false)
    @Schema(description = "数据集名称（仅展示，不入库）")
    private String dataSetName;
    /**
     * 模板id(generate-生成OFD,convert-转换OFD)
     */
    @Schema(description = "模板id(generate-生成OFD,convert-转换OFD)")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long templateId;
    /**
     * 处理类型(generate-生成OFD, convert-转换OFD)
     */
    @Schema(description = "处理类型(generate-生成OFD,convert-转换OFD)")
    private String processType;
    /** 时间增量 */
    @Schema(description = "时间增量")
    private Integer timeIncrement;
    /**
     * 状态
     */
    private Integer status;
    /**
     * 备注
     */
    private String remark;
    /**
     * 创建时间
     */
    private LocalDateTime createTime;
    /**
     * 存储方式: TABLE=物理表(默认), VIEW=绑定视图
     */
    @Schema(description = "存储方式: TABLE=物理表(默认), VIEW=绑定视图")
    private String storageMode;
    /**
     * 数据源ID(TABLE建表/取数, VIEW查视图)
     */
    @Schema(description = "数据源ID(TABLE建表/取数, VIEW查视图)")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long datasourceId;
    /**
     * 物理表名(TABLE模式)
     * 系统派生: 主模型名小写。
     */
    @Schema(description = "物理表名(TABLE模式, 系统派生=主模型名小写; 请求传值被忽略)")
    private String tableName;
    /**
     * 视图名(VIEW模式, 必填·手动绑定, 可与模型名不同; 统一小写落库)
     */
    @Schema(description = "视图名(VIEW模式, 必填·手动绑定, 可与模型名不同; 统一小写落库)")
    private String viewName;
    /**
     * TABLE模式: 表不存在时自动按模型字段建表
     */
    @Schema(description = "TABLE模式: 表不存在时自动按模型字段建表")
    private Boolean autoCreateTable;

    /** 不入库: 是否视图存储 */
    public boolean isViewStorage() {
        // equalsIgnoreCase is null-safe, so a null, "TABLE" or any other value counts as table
        // storage, while "view" or "VIEW" counts as view storage. Jackson also detects this
        // boolean "is" method and writes it as a viewStorage property.
        return "VIEW".equalsIgnoreCase(storageMode);
    }
    public boolean isGenerateType() {
        // A null processType is treated as generate. For null, this returns true and the convert
        // and html checks return false.
        return "generate".equals(processType) || processType == null;
    }
    public boolean isConvertType() {
        // Matching here is case-sensitive, unlike the storage check, so "Convert" or "GENERATE"
        // satisfies none of the three type checks.
        return "convert".equals(processType);
    }
    public boolean isHtmlType() {
        // Like the other two type checks, this is emitted by Jackson as a boolean property, here
        // htmlType.
        return "html".equals(processType);
    }

    /** JSON 序列化为 id */
    @JsonGetter
    @JsonSerialize(using = ToStringSerializer.class)
    public Long getId() {
        return jobId;
    }
    public String getJobName() {
        // Jackson serializes this as jobName, next to the name property generated by Lombok, with
        // the same value.
        return name;
    }
    /**
     * 关联业务线ID（业务线），库字段 register_index_id。
     * JSON 使用 businessLineId；入站可兼容 busLineId、registerIndexId。
     */
    @JsonGetter("businessLineId")
    @JsonSerialize(using = ToStringSerializer.class)
    public Long getBusinessLineId() {
        // registerIndexId is @JsonIgnore, so this getter is the only way the value reaches JSON,
        // as the string-valued businessLineId.
        return registerIndexId;
    }
    @JsonSetter("businessLineId")
    @JsonAlias({"busLineId", "registerIndexId"})
    public void setBusinessLineId(Long value) {
        // All three JSON keys land here. A null value is stored unchanged, and the @NotNull
        // constraint on registerIndexId then rejects the object when it is validated.
        this.registerIndexId = value;
    }
}
