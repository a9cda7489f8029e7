/*
 * Filters and paging for data-source lists. The unpaged list ignores the page fields.
 */
package com.weldanex.task.convert.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 数据源分页/列表查询
 */
@Data
@Schema(description = "数据源分页查询")
public class DatasourcePageVO {

    /**
     * The defaults 1 and 10 apply only when the JSON omits the field. An explicit null still
     * reaches getByPage, which substitutes the same values.
     */
    @Schema(description = "页码", defaultValue = "1")
    private Integer pageNum = 1;

    @Schema(description = "每页条数", defaultValue = "10")
    private Integer pageSize = 10;

    @Schema(description = "名称（模糊）")
    private String name;

    @Schema(description = "数据库类型")
    private String dbType;

    @Schema(description = "状态：1 启用，0 停用")
    private Integer state;

    @Schema(description = "分类：0 源，1 目标，2 源和目标")
    private Integer category;
}
