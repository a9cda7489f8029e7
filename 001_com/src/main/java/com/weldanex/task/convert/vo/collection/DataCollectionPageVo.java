/*
 * Paged search over data sets. The defaults 1 and 10 apply when the JSON omits them, and the
 * filters narrow results by name or business line.
 */
package com.weldanex.task.convert.vo.collection;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 数据集分页查询
 */
@Data
@Schema(description = "数据集分页查询")
public class DataCollectionPageVo {

    @Schema(description = "页码", defaultValue = "1")
    private Integer pageNum = 1;

    @Schema(description = "每页条数", defaultValue = "10")
    private Integer pageSize = 10;

    @Schema(description = "名称（模糊）")
    private String name;

    @Schema(description = "业务线ID")
    private Long busLineId;

    @Schema(description = "业务线名称（模糊）")
    private String busLineName;
}
