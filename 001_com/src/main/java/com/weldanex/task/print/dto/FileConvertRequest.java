/*
 * Holds the JSON body of an archive request. Lombok supplies the accessors, and the Swagger
 * schemas mark fileUrl, fileType, categoryCode, businessLineCode and businessData as required.
 * None of these annotations enforce anything, so required fields and value formats are not checked
 * here.
 */
package com.weldanex.task.print.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import lombok.Data;

/**
 * 文件归档请求（JSON）。
 * 后端从 fileUrl 下载文件后异步归档。
 */
@Data
@Schema(description = "文件转换归档请求（JSON，URL下载+异步归档）")
public class FileConvertRequest {

    @Schema(description = "源文件 http/https 地址（后端下载）", requiredMode = Schema.RequiredMode.REQUIRED,
            example = "https://files.example.com/报告.pdf")
    private String fileUrl;

    /**
     * This is a free string. The uppercase form and its match with the URL suffix are described
     * but not checked by this class.
     */
    @Schema(description = "源文件类型（大写）：OFD/PDF/DOC/DOCX/JPG/JPEG/PNG/BMP/TIF/TIFF，须与后缀一致",
            requiredMode = Schema.RequiredMode.REQUIRED, example = "PDF")
    private String fileType;

    @Schema(description = "报告名称（归档文件名基础，缺省取地址末段）", example = "心电报告-示例患者")
    private String reportName;

    @Schema(description = "外部报告单号（原 bizId）", example = "RPT20260818001")
    private String reportId;

    @Schema(description = "一级分类编码（系统分配，须已存在）", requiredMode = Schema.RequiredMode.REQUIRED,
            example = "MEDIMG")
    private String categoryCode;

    @Schema(description = "一级分类名称（可选，缺省用编码代替）", example = "医学影像")
    private String categoryName;

    @Schema(description = "二级分类编码=业务线编码（无则自动创建）", requiredMode = Schema.RequiredMode.REQUIRED,
            example = "ECG")
    private String businessLineCode;

    @Schema(description = "二级分类名称=业务线名称（可选，缺省用编码代替）", example = "心电报告")
    private String businessLineName;

    /**
     * The values are untyped JSON objects. The six top-level keys are documented, not enforced by
     * the map type.
     */
    @Schema(description = "业务数据（固定 6 个一级对象：orgInfo/deptInfo/doctorInfo/patientInfo/diagnosisInfo/reportInfo）",
            requiredMode = Schema.RequiredMode.REQUIRED)
    private Map<String, Object> businessData;

    /**
     * This is a boxed Boolean. An explicit JSON null overrides the false default with null, so
     * callers reading it should handle null.
     */
    @Schema(description = "是否启用OCR（默认false，扫描PDF/图片建议true）", example = "false")
    private Boolean enableOcr = false;

    @Schema(description = "终态回调URL", example = "https://third-party/callback")
    private String callbackUrl;

    @Schema(description = "备注")
    private String remark;
}
