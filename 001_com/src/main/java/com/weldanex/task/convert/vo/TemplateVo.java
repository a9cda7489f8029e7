/*
 * Template record used in both directions: as the create and edit input and as the paged result.
 * It is copied to and from the template entity by property name, so renaming a field here stops
 * that field from being copied.
 */
package com.weldanex.task.convert.vo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 模板信息（创建/编辑入参，分页出参；与 cj_template 同名字段经 BeanUtils 互拷）
 */
@Data
@Schema(description = "模板信息")
public class TemplateVo {

    /**
     * Like dataSetId, sent as a JSON string so large ids keep full precision in the browser.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "模板ID（编辑时必填）")
    private Long id;

    @NotBlank(message = "模板名称不能为空")
    @Schema(description = "模板名称")
    private String name;

    @Schema(description = "状态 0 初始化 1 正常 9 已删除")
    private Integer state;

    @Schema(description = "模板类型 1.扩版 2.Pdf 3.表格 4.模板P文件")
    private Integer type;

    @Schema(description = "模板文件路径（相对模板目录）")
    private String path;

    @Schema(description = "模板数据源信息xml")
    private String templateDataXml;

    @Schema(description = "模板数据源信息树形结构")
    private String templateDataTree;

    @Schema(description = "模板数据绑定信息")
    private String bindResultData;

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "数据集ID")
    private Long dataSetId;

    @Schema(description = "生成方式 1 预览 2 直接下载 3 文件上传")
    private Integer generateType;

    @Schema(description = "数据项（json数组）")
    private String dataItems;

    @Schema(description = "备注")
    private String remark;

    /**
     * No JsonFormat here, so the application's Jackson settings decide how these dates are
     * written.
     */
    @Schema(description = "创建时间")
    private LocalDateTime createDate;

    @Schema(description = "更新时间")
    private LocalDateTime updateDate;

    /**
     * Selects the engine. Per their own descriptions, otPath, outputFormat and templateConfig
     * concern only engine 2.
     */
    @Schema(description = "引擎类型 1=FastConver 2=SC_OFDDev")
    private Integer engineType;

    @Schema(description = ".ot 模板文件名（SC_OFDDev）")
    private String otPath;

    @Schema(description = "输出格式（SC_OFDDev：ofd/pdf）")
    private String outputFormat;

    @Schema(description = "转换模板的配置（SC_OFDDev，JSON 文本或配置文件路径）")
    private String templateConfig;
}
