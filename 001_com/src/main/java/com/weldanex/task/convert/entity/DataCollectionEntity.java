/*
 * Maps one data_collection row. Each row is a dataset node that is either a root or sits under a
 * parent dataset. It is tied to a business line and a data source, and it has a flag that says
 * whether a physical table backs it.
 */
package com.weldanex.task.convert.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 数据集（数据模型）。parentId=0 为根数据集，子数据集（ARRAY/OBJECT 节点）挂在父数据集下。
 */
@Data
@TableName("data_collection")
@Schema(description = "数据集")
public class DataCollectionEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "数据集ID")
    private Long id;

    @Schema(description = "名称（物理表名为名称小写）")
    private String name;

    @Schema(description = "编码")
    private String code;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "状态：1 正常")
    private Integer state;

    /**
     * Only 0 is documented as the root marker here, whereas BusinessLineEntity also treats a null
     * parentId as top level.
     */
    @Schema(description = "父数据集ID，0 为根")
    private Long parentId;

    @Schema(description = "业务线ID")
    private Long docLineId;

    @Schema(description = "数据源ID")
    private Long datasourceId;

    @Schema(description = "来源类型(DB_TABLE|DB_VIEW|API)，已废弃")
    private String sourceType;

    /**
     * A Boolean can be null as well as true or false, so callers have to handle null on their own
     * terms.
     */
    @Schema(description = "是否建物理表")
    private Boolean createTable;

    private String createById;
    private String createByName;
    private LocalDateTime createByTime;
    private String updateById;
    private String updateByName;
    private LocalDateTime updateByTime;
}
