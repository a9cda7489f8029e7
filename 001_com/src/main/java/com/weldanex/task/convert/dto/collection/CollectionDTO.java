/*
 * Exports one dataset as a tree. It holds the dataset's own fields, display names for its business
 * line and data source, and its child datasets in items, each again a CollectionDTO, so the
 * nesting has no fixed depth.
 */
package com.weldanex.task.convert.dto.collection;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;

/**
 * 数据集详情（含字段与子数据集；导出结构与导入 AddCollectionVo 同名）
 */
@Data
@Schema(description = "数据集详情")
public class CollectionDTO {

    private Long id;
    private String name;
    private String code;
    private String remark;
    private Integer state;
    private Long parentId;
    private Long docLineId;
    @Schema(description = "业务线名称")
    private String docLineName;
    private Long datasourceId;
    @Schema(description = "数据源名称")
    private String datasourceName;
    private String sourceType;
    private Boolean createTable;
    private List<FieldDTO> fields;
    private List<CollectionDTO> items;
}
