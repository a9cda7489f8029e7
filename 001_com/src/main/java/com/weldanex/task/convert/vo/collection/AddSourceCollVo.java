/*
 * Request to create a data set from chosen columns of a table in a stored data source.
 */
package com.weldanex.task.convert.vo.collection;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 根据数据源表字段创建数据集
 */
@Data
@Schema(description = "根据数据源表字段创建数据集")
public class AddSourceCollVo {

    @Schema(description = "来源类型(DB_TABLE|DB_VIEW|API)")
    private String sourceType;

    @Schema(description = "数据集名称")
    private String name;

    @Schema(description = "业务线ID")
    private Long docLineId;

    @Schema(description = "数据源ID")
    private Long dataSourceId;

    @Schema(description = "是否同步表结构（建物理表）")
    private Boolean syncSchema;

    @Schema(description = "源表名")
    private String tableName;

    /**
     * A single string. For example, "id,name,amount" names three columns.
     */
    @Schema(description = "字段名，逗号分隔")
    private String fields;
}
