/*
 * Carries the editable fields of one business line for both creation and update, with no
 * validation constraints of its own.
 */
package com.weldanex.task.convert.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 业务线基本信息（新增/修改）
 */
@Data
@Schema(description = "业务线基本信息")
public class BusinessLineBasicVo {

    @Schema(description = "父级ID，不传或 0 为一级")
    private Long parentId;

    @Schema(description = "名称")
    private String name;

    @Schema(description = "编码")
    private String code;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "状态：1 正常")
    private Integer state;
}
