/*
 * Saves how a data set maps onto a database table or view. The outer object binds the whole model
 * to a data source and table. Each FieldBindItem maps one data-set field to a column, with its own
 * optional condition.
 */
package com.weldanex.task.convert.vo.collection;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;

/**
 * 数据集字段 → 库/视图绑定保存（模型级 + 字段级）
 */
@Data
@Schema(description = "数据集字段→库/视图绑定")
public class CjDataModelBindSaveVo {

    @Schema(description = "数据集ID")
    private Long modelId;

    @Schema(description = "数据源ID")
    private Long dsId;

    @Schema(description = "表/视图名，不传为数据集名称")
    private String dsTableName;

    @Schema(description = "表级 SQL 条件")
    private String sqlWhere;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "字段级绑定")
    private List<FieldBindItem> fields;

    /**
     * Static nested class, so Jackson can build it without an outer instance.
     */
    @Data
    @Schema(description = "字段级绑定项")
    public static class FieldBindItem {

        @Schema(description = "数据集字段ID")
        private Long fieldId;

        @Schema(description = "库/视图列名")
        private String dsColName;

        @Schema(description = "库/视图列类型")
        private String dsColType;

        @Schema(description = "字段级 SQL 条件")
        private String sqlWhere;
    }
}
