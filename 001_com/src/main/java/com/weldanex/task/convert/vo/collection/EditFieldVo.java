/*
 * One field in an edit. It uses the same type codes as AddFieldVo.
 */
package com.weldanex.task.convert.vo.collection;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 编辑字段
 */
@Data
@Schema(description = "编辑字段")
public class EditFieldVo {

    @Schema(description = "字段ID，新增字段不传")
    private Long id;

    @Schema(description = "字段名")
    private String name;

    @Schema(description = "字段类型：0=字段，1=数组子表，2=文本，3=对象")
    private Integer type;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "默认值")
    private String defValue;
}
