/*
 * Describes one template page: its id, its image as a data URI, and its width, height and dpi.
 */
package com.yh.zenrovo.template.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 模板页面：页码、页面图片（data URI）与尺寸 { 宽mm, 高mm, dpi }
 */
@Data
@AllArgsConstructor
public class TempPage {

    private String id;

    private String image;

    private double[] pageSize;
}
