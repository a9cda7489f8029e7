/*
 * Carries a template's identifier, document type and page size to the designer; pages and page
 * images are filled in separately through setters.
 */
package com.yh.zenrovo.template.model;

import com.alibaba.fastjson.JSONArray;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * 模板数据：返回给设计器的模板标识、页面与图片
 */
@Data
@NoArgsConstructor
public class TempData {

    private String templateId;

    private String docType;

    /**
     * 新建模板的页面尺寸 { 宽, 高 }，单位mm
     */
    private double[] pageSize;

    private JSONArray pages;

    /**
     * 页码 -> 页面图片（data URI）
     */
    private Map<String, String> images;

    /**
     * Leaves pages and images null, so they must be set afterwards.
     */
    public TempData(String templateId, String docType, double[] pageSize) {
        this.templateId = templateId;
        this.docType = docType;
        this.pageSize = pageSize;
    }
}
