/*
 * Binds templates and data sets to a business line. templateDataSetBind is a List of Object, so
 * Jackson keeps each element in whatever JSON shape arrives, as maps, lists or scalars, for the
 * consumer to inspect.
 */
package com.weldanex.task.convert.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;

/**
 * 业务线模板/数据集绑定。ID 以字符串传递，避免雪花 ID 在 JS 中丢精度。
 */
@Data
@Schema(description = "业务线模板/数据集绑定")
public class BusinessLineBindVo {

    @Schema(description = "模板ID列表")
    private List<String> templateIds;

    @Schema(description = "数据集ID列表")
    private List<String> dataSetIds;

    @Schema(description = "模板与数据集绑定关系（与 templateIds 按索引对应的绑定树，或 {templateId,dataSetId}）")
    private List<Object> templateDataSetBind;
}
