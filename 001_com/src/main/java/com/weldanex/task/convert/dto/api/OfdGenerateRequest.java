package com.weldanex.task.convert.dto.api;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.util.Map;

/**
 * OFD生成请求DTO
 * 用于接收模板填充数据和生成参数
 */
@Data
@Schema(description = "OFD生成请求DTO")
public class OfdGenerateRequest {

    /**
     * 模板ID
     */
    @Schema(description = "模板ID", requiredMode = Schema.RequiredMode.REQUIRED, example = "1")
    @NotNull(message = "模板ID不能为空")
    private Long templateId;

    /**
     * 数据映射键值对
     * 键为模板绑定字段名，值为实际数据
     */
    @Schema(description = "数据映射键值对，键为模板绑定字段名，值为实际数据", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotNull(message = "数据不能为空")
    private Map<String, Object> data;

    /**
     * 是否返回OFD文件Base64编码
     * 默认true
     */
    @Schema(description = "是否返回OFD文件Base64编码，默认true", example = "true")
    private Boolean returnBase64 = true;

    /**
     * 是否保存OFD文件到服务器
     * 默认false
     */
    @Schema(description = "是否保存OFD文件到服务器，默认false", example = "false")
    private Boolean saveToServer = false;

    /**
     * 输出文件名标识
     * 用于指定生成的OFD文件名
     */
    @Schema(description = "输出文件名标识，用于指定生成的OFD文件名", example = "my_document")
    private String fileName;

    /**
     * 生成类型：1-预览生成 2-直接生成 3-文件上传生成
     */
    @Schema(description = "生成类型 1-预览生成 2-直接生成 3-文件上传生成", example = "1")
    private Integer generateType;

    /**
     * 模板文件(Base64)，用于文件上传生成场景
     */
    @Schema(description = "模板文件Base64编码(当generateType=3时使用)", example = "")
    private String templateFile;

    /**
     * 示例数据JSON字符串，用于不传data时的示例数据
     */
    @Schema(description = "示例数据JSON字符串(当data为空时可用此字段传入)", example = "")
    private String exampleData;
}
