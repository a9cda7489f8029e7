/*
 * One field inside an exported dataset; unlike DataFieldDTO it carries no linked key field id and
 * no timestamps.
 */
package com.weldanex.task.convert.dto.collection;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 数据集详情中的字段（导出结构与导入 AddFieldVo 同名）
 */
@Data
@Schema(description = "数据集字段")
public class FieldDTO {

    private Long id;
    private Long modelId;
    private String name;
    @Schema(description = "字段类型：0=字段，1=数组子表，2=文本，3=对象")
    private Integer type;
    private String remark;
    private String defValue;
    private Integer state;
    private Long fkModelId;
}
