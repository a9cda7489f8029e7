/*
 * Edit form for a data set, mirroring the tree of AddCollectionVo. Fields use EditFieldVo, whose
 * id separates existing fields from new ones, and items recurse for child data sets.
 */
package com.weldanex.task.convert.vo.collection;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;

/**
 * 编辑数据集（含字段与子数据集）
 */
@Data
@Schema(description = "编辑数据集")
public class EditCollectionVo {

    @Schema(description = "数据集ID")
    private Long id;

    @Schema(description = "父数据集ID")
    private Long parentId;

    @Schema(description = "名称")
    private String name;

    @Schema(description = "编码")
    private String code;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "状态")
    private Integer state;

    @Schema(description = "业务线ID")
    private Long docLineId;

    @Schema(description = "数据源ID")
    private Long datasourceId;

    @Schema(description = "字段列表")
    private List<EditFieldVo> fields;

    @Schema(description = "子数据集")
    private List<EditCollectionVo> items;
}
