/*
 * One node of the business-line tree, nesting children of the same type.
 */
package com.weldanex.task.convert.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务线树节点：一级节点的 children 为二级。
 */
@Data
@Schema(description = "业务线树节点")
public class BusinessLineTreeVo {

    private Long id;
    private String name;
    private String code;
    private Long parentId;
    private Integer state;
    private String remark;
    /**
     * Starts as an empty list, so a leaf serializes as an empty array rather than null unless a
     * setter replaces it.
     */
    private List<BusinessLineTreeVo> children = new ArrayList<>();
}
