/*
 * Request body for creating or updating an index mapping; data carries the index JSON as raw text,
 * and this class does not parse it.
 */
package com.weldanex.task.convert.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 挂号索引映射请求参数
 */
@Data
@Schema(description = "挂号索引映射请求参数")
public class RegisterIndexMappingDTO {

    @Schema(description = "映射ID（更新时必填）")
    private Long id;

    @Schema(description = "映射名称")
    private String name;

    @Schema(description = "数据集ID")
    private Long dataCollectionId;

    @Schema(description = "索引JSON（字符串）")
    private String data;
}
