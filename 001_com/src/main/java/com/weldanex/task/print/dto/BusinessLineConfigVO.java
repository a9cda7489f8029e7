/*
 * Response model for one business line's print configuration, built as a tree: the business line
 * holds its datasets, and each dataset holds its fields and its bound templates. Each template
 * carries its parameter descriptions. Fields nest through children and parameter descriptions nest
 * through columns, so both can describe structures several levels deep. Lombok @Data generates the
 * accessors, equals, hashCode and toString. The nested classes drop null properties from JSON, but
 * the outer class has no such annotation, so its nulls follow the mapper's default.
 */
package com.weldanex.task.print.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;
import java.util.Map;

/**
 * 业务线套打配置信息（出参）
 */
@Data
@Schema(description = "业务线套打配置")
public class BusinessLineConfigVO {

    @Schema(description = "业务线ID")
    private Long businessLineId;

    @Schema(description = "业务线名称")
    private String businessLineName;

    @Schema(description = "业务线编码")
    private String businessLineCode;

    @Schema(description = "业务线下绑定的数据集列表")
    private List<DataSetConfigVO> datasets;

    /**
     * The nested classes extend only Object, so equality and hash codes compare just their own
     * fields.
     */
    @EqualsAndHashCode(callSuper = false)
    @Data
    @Schema(description = "数据集配置")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class DataSetConfigVO {

        @Schema(description = "数据集ID")
        private Long dataSetId;

        @Schema(description = "数据集名称")
        private String dataSetName;

        @Schema(description = "数据集编码")
        private String dataSetCode;

        @Schema(description = "数据集字段列表")
        private List<FieldConfigVO> fields;

        @Schema(description = "该数据集下绑定的模板列表")
        private List<TemplateConfigVO> templates;
    }

    @EqualsAndHashCode(callSuper = false)
    @Data
    @Schema(description = "数据集字段")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class FieldConfigVO {

        @Schema(description = "字段名（入参data的键）")
        private String name;

        /**
         * A value of 3 is the only type for which children is filled in.
         */
        @Schema(description = "字段类型：0=字段，1=数组子表，2=文本，3=对象")
        private Integer type;

        @Schema(description = "字段类型名称")
        private String typeName;

        @Schema(description = "默认值")
        private String defValue;

        @Schema(description = "备注")
        private String remark;

        /**
         * This is recursive: an object field lists its inner fields as further FieldConfigVO
         * entries.
         */
        @Schema(description = "二级对象内字段（仅 type=3 时返回）")
        private List<FieldConfigVO> children;
    }

    @EqualsAndHashCode(callSuper = false)
    @Data
    @Schema(description = "模板配置")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class TemplateConfigVO {

        @Schema(description = "模板ID")
        private Long templateId;

        @Schema(description = "模板名称")
        private String templateName;

        @Schema(description = "模板状态：0=未启用，1=正常，9=停用")
        private Integer state;

        /**
         * The engine type picks the matching description below: 1 goes with templateDataXml and 2
         * goes with schemaJson. Under NON_NULL, the unused one is left out of the JSON when it is
         * null.
         */
        @Schema(description = "模板引擎类型：1=FastConver，2=SC_OFDDev")
        private Integer engineType;

        @Schema(description = "模板引擎名称")
        private String engineName;

        @Schema(description = "输出格式：ofd | pdf（SC_OFDDev）")
        private String outputFormat;

        @Schema(description = "所属数据集ID")
        private Long dataSetId;

        @Schema(description = "所属数据集名称")
        private String dataSetName;

        @Schema(description = "FastConver 模板数据骨架XML（可预览）")
        private String templateDataXml;

        @Schema(description = "SC_OFDDev JSON Schema 描述")
        private String schemaJson;

        @Schema(description = "模板已绑定的入参字段名（data的键集合）")
        private List<String> bindFields;

        /**
         * The keys are the same data keys listed in bindFields, and the values can be nested maps
         * or lists. Jackson writes the map as a plain JSON object.
         */
        @Schema(description = "入参示例JSON（可直接用于生成接口的data）")
        private Map<String, Object> exampleData;

        @Schema(description = "入参字段说明列表（含子表结构）")
        private List<ParamDescVO> params;
    }

    /**
     * 入参字段说明（描述 data 中每个键的含义与示例）。
     */
    @EqualsAndHashCode(callSuper = false)
    @Data
    @Schema(description = "入参字段说明")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ParamDescVO {

        @Schema(description = "入参字段名（data的键）")
        private String name;

        @Schema(description = "字段类型：string/number/boolean/subTable")
        private String type;

        @Schema(description = "绑定的数据集字段")
        private String bindField;

        @Schema(description = "模板控件类型（FastConver：TextBox/Column等）")
        private String controlType;

        /**
         * This is a primitive, so it is never null and NON_NULL cannot omit it. When it is not
         * set, it is written as false.
         */
        @Schema(description = "是否必须")
        private boolean required;

        @Schema(description = "示例值")
        private String exampleValue;

        /**
         * This is recursive, and each column is described with the same shape as a top-level
         * parameter.
         */
        @Schema(description = "子表列说明（type=subTable时）")
        private List<ParamDescVO> columns;
    }
}
