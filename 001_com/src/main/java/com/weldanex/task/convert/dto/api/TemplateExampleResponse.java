/*
 * Carries one template's description back to API clients: its id, name and file path, the fields
 * it can fill, any sub-tables, a ready-made example request map and an XML preview of its
 * structure. Lombok generates the accessors, both constructors and a builder, and the Swagger
 * annotations document each property. Each TemplateField pairs a template tag with the data field
 * it binds to, its type, whether it is required and an example value. SubTableInfo groups
 * TemplateField columns under a table name with example rows, so the same field shape serves both
 * top-level and tabular data.
 */
package com.weldanex.task.convert.dto.api;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * 模板示例信息响应
 * 返回模板字段示例和调用示例
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Schema(description = "模板示例信息响应")
public class TemplateExampleResponse {

    /**
     * 模板ID
     */
    @Schema(description = "模板ID", example = "1")
    private Long templateId;

    /**
     * 模板名称
     */
    @Schema(description = "模板名称", example = "门诊病历模板")
    private String templateName;

    /**
     * 模板文件路径
     */
    @Schema(description = "模板文件路径", example = "/templates/xxx.ofd")
    private String templatePath;

    /**
     * 可填充字段列表
     */
    @Schema(description = "模板字段列表")
    private List<TemplateField> fields;

    /**
     * 子表格信息(如果模板包含表格)
     */
    @Schema(description = "子表格信息列表(仅模板包含表格时有值)")
    private List<SubTableInfo> subTables;

    /**
     * 示例请求参数(JSON格式,可直接用于API请求)
     */
    @Schema(description = "调用示例JSON(可直接用于API请求参数)")
    private Map<String, Object> exampleRequest;

    /**
     * 模板XML预览(用于查看模板结构)
     */
    @Schema(description = "模板XML预览内容")
    private String templateXmlPreview;

    /**
     * 创建成功响应
     */
    public static TemplateExampleResponse success(
            Long templateId,
            String templateName,
            List<TemplateField> fields,
            Map<String, Object> exampleRequest) {
        // Only the id, name, fields and example request are set here, so templatePath, subTables
        // and templateXmlPreview stay null in the result. A caller that needs them must set them
        // afterwards through the setters generated by @Data, or use the builder directly. For
        // example, a template without a table simply leaves subTables null.
        return TemplateExampleResponse.builder()
                .templateId(templateId)
                .templateName(templateName)
                .fields(fields)
                .exampleRequest(exampleRequest)
                .build();
    }

    /**
     * 模板字段
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Schema(description = "模板字段定义")
    public static class TemplateField {

        /**
         * 字段标签名(对应模板XML中的标签名)
         */
        @Schema(description = "字段标签名(对应模板XML中的标签名)", example = "patientName")
        private String tagName;

        /**
         * 绑定的数据字段名
         */
        @Schema(description = "绑定的数据字段名", example = "hzxm")
        private String bindField;

        /**
         * 字段类型
         */
        @Schema(description = "字段类型", example = "TextBox")
        private String fieldType;

        /**
         * 字段描述
         */
        @Schema(description = "字段描述", example = "患者姓名")
        private String description;

        /**
         * 是否必填
         */
        @Schema(description = "是否必填", example = "true")
        private Boolean required;

        /**
         * 示例值
         */
        @Schema(description = "示例值", example = "张三")
        private String exampleValue;
    }

    /**
     * 子表格信息
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Schema(description = "子表格信息")
    public static class SubTableInfo {

        /**
         * 子表名称
         */
        @Schema(description = "子表名称", example = "drugList")
        private String tableName;

        /**
         * 子表描述
         */
        @Schema(description = "子表描述", example = "药品列表")
        private String description;

        /**
         * 子表字段
         */
        @Schema(description = "子表字段列表")
        private List<TemplateField> columns;

        /**
         * 示例数据
         */
        @Schema(description = "示例数据")
        private List<Map<String, Object>> exampleData;
    }
}
