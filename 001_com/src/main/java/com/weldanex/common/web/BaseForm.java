/*
 * Common query form: paging numbers plus name, state and engine type filters.
 */
package com.weldanex.common.web;

import lombok.Data;

/**
 * 通用查询表单
 */
@Data
public class BaseForm {

    private Integer pageNum;
    private Integer pageSize;
    private String name;
    private Integer state;
    private Integer engineType;
}
