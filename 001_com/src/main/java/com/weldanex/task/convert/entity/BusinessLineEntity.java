/*
 * Maps one business_line row, which is a node of a two-level tree. Whether a line is first or
 * second level comes only from parentId, so no column stores the level. Bound templates, bound
 * datasets and the template-to-dataset pairing are kept as JSON text columns.
 */
package com.weldanex.task.convert.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 业务线信息表（两级：parentId 为空或 0 为一级，否则为二级）。Setters return this, so calls can be chained.
 */
@Data
@Accessors(chain = true)
@TableName("business_line")
@Schema(description = "业务线")
public class BusinessLineEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 正常状态 */
    public static final Integer normalStatus = 1;

    /** 业务线类型：生成 OFD（模板套打） */
    public static final Integer CREATE_OFD_TYPE = 1;

    /** 业务线类型：转换 OFD（文件转换） */
    public static final Integer CONVERT_OFD_TYPE = 2;

    @Schema(description = "业务线ID")
    private Long id;

    @Schema(description = "名称")
    private String name;

    @Schema(description = "编码")
    private String code;

    @Schema(description = "父级ID，0 或空为一级")
    private Long parentId;

    @Schema(description = "父级编码")
    private String parentCode;

    @Schema(description = "状态：1 正常")
    private Integer state;

    @Schema(description = "备注")
    private String remark;

    /**
     * FieldStrategy.ALWAYS makes MyBatis-Plus write this column, and the two that follow, on every
     * update even when the value is null, so setting one to null clears the stored JSON instead of
     * leaving it unchanged.
     */
    @Schema(description = "绑定的模板ID列表(JSON数组)")
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String templateIds;

    @Schema(description = "绑定的数据集ID列表(JSON数组)")
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String dataSetIds;

    @Schema(description = "模板与数据集绑定关系(JSON数组)")
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String templateDataSetBind;

    private String createById;
    private String createByName;
    private LocalDateTime createByTime;
    private String updateById;
    private String updateByName;
    private LocalDateTime updateByTime;

    /** 一级业务线：parentId 为空或 0 */
    public boolean isFirstLevel() {
        // The null check must come first because the comparison unboxes the Long; after that, 0L
        // compares by value, so any Long holding 0 counts as first level.
        return parentId == null || parentId == 0L;
    }

    /** 二级业务线：挂在某个一级之下 */
    public boolean isSecondLevel() {
        // This is exactly the opposite of isFirstLevel, so a parentId that points at a missing
        // line or a non-first-level line still counts as second level here.
        return !isFirstLevel();
    }
}
