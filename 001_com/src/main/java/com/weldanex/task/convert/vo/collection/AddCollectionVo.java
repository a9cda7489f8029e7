/*
 * Describes a new data set as a tree. It holds fields, plus items that hold child data sets of the
 * same type for ARRAY and OBJECT fields, nested to any depth. The same structure serves as the
 * JSON format for import.
 */
package com.weldanex.task.convert.vo.collection;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

import java.util.List;

/**
 * 新增数据集（也用作导入的 JSON 结构）
 */
@Data
@Schema(description = "新增数据集")
public class AddCollectionVo {

    @Schema(description = "父数据集ID，0 或不传为根")
    private Long parentId;

    @NotBlank(message = "数据集名称不能为空")
    @Schema(description = "名称（物理表名为名称小写）")
    private String name;

    @Schema(description = "编码")
    private String code;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "状态：1 正常")
    private Integer state;

    @Schema(description = "字段列表")
    private List<AddFieldVo> fields;

    @Schema(description = "子数据集（ARRAY/OBJECT 字段对应的子模型）")
    private List<AddCollectionVo> items;

    /**
     * Boolean wrapper, so null is kept apart from false.
     */
    @Schema(description = "是否建物理表")
    private Boolean createTable;

    @Schema(description = "业务线ID")
    private Long docLineId;

    @Schema(description = "数据源ID")
    private Long datasourceId;

    @Schema(description = "来源类型(DB_TABLE|DB_VIEW|API)，已废弃")
    private String sourceType;
}
