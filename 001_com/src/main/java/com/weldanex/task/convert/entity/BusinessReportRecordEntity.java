/*
 * Maps one row of the business_report_record table for MyBatis-Plus and also serves as an
 * OpenAPI-documented model. Lombok @Data generates accessors, equals, hashCode and toString, and
 * @Accessors(chain = true) makes each setter return this so calls can be chained, as in new
 * BusinessReportRecordEntity().setBusCode(code).setRetryCount(0). No field has a column
 * annotation, so every field is mapped by MyBatis-Plus's naming rules. By those defaults the field
 * named id is taken as the primary key. The class carries two integer status fields, state and
 * status, plus separate createDate/createTime and updateDate/updateTime pairs, and nothing here
 * links them, so callers must choose which one to read and write. extInfo and registerIndex are
 * held as raw JSON strings that are never parsed in this class.
 */
package com.weldanex.task.convert.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 业务上报记录实体
 */
@Data
@Accessors(chain = true)
@TableName("business_report_record")
@Schema(description = "业务上报记录实体")
public class BusinessReportRecordEntity implements Serializable {

    /**
     * Java serialization checks this fixed value when reading objects back. As long as it stays
     * 1L, field edits do not cause version-mismatch failures on previously serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 记录id
     */
    @Schema(description = "记录id")
    private Long id;

    /**
     * 业务编码
     */
    @Schema(description = "业务编码")
    private String busCode;

    /**
     * 业务类型编码
     */
    @Schema(description = "业务类型编码")
    private String busTypeCode;

    /**
     * 业务类型名称
     */
    @Schema(description = "业务类型名称")
    private String busTypeName;

    /**
     * 电子卡ID
     */
    @Schema(description = "电子卡ID")
    private String ecardId;

    /**
     * 证件类型
     */
    @Schema(description = "证件类型")
    private String zhlx;

    /**
     * 证件号码
     */
    @Schema(description = "证件号码")
    private String zjhm;

    /**
     * 文档id
     */
    @Schema(description = "文档id")
    private String docId;

    /**
     * 患者姓名
     */
    @Schema(description = "患者姓名")
    private String hzxm;

    /**
     * 上报记录id
     */
    @Schema(description = "上报记录id")
    private String reportId;

    /**
     * 状态
     */
    @Schema(description = "状态")
    private Integer state;

    /**
     * 失败原因
     */
    @Schema(description = "失败原因")
    private String failureReason;

    /**
     * 重试次数
     */
    @Schema(description = "重试次数")
    private Integer retryCount;

    /**
     * 注册索引JSON
     */
    @Schema(description = "注册索引JSON")
    private String registerIndex;

    /**
     * 创建时间
     */
    @Schema(description = "创建时间")
    private LocalDateTime createDate;

    /**
     * 保存路径
     */
    @Schema(description = "保存路径")
    private String savePath;

    /**
     * 任务ID
     */
    @Schema(description = "任务ID")
    private String taskId;

    /**
     * OFD文件路径
     */
    @Schema(description = "OFD文件路径")
    private String ofdFilePath;

    /**
     * OFD页数
     */
    @Schema(description = "OFD页数")
    private Integer ofdPageNumber;

    /**
     * 业务线ID
     */
    @Schema(description = "业务线ID")
    private Long businessLineId;

    /**
     * 状态
     */
    @Schema(description = "状态")
    private Integer status;

    /**
     * 创建时间
     */
    @Schema(description = "创建时间")
    private LocalDateTime createTime;

    /**
     * 更新时间
     */
    @Schema(description = "更新时间")
    private LocalDateTime updateTime;

    /**
     * 医疗机构代码
     */
    @Schema(description = "医疗机构代码")
    private String yljgdm;

    /**
     * 证件类型
     */
    @Schema(description = "证件类型")
    private String zjlx;

    /**
     * 更新日期
     */
    @Schema(description = "更新日期")
    private LocalDateTime updateDate;

    /**
     * 扩展JSON（categoryCode/businessLineCode/reportDate/sourcePageCount/metadata）
     */
    @Schema(description = "扩展JSON（categoryCode/businessLineCode/reportDate/sourcePageCount/metadata）")
    private String extInfo;
}
