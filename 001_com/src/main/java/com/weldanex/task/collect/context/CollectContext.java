/*
 * Holds every value a collect run needs as one mutable object that is built through the builder
 * and then passed from stage to stage, with each stage reading earlier results and writing its own
 * through the setters Lombok's @Data generates. Fields are grouped by concern: task and mode,
 * source file, business data, engine and template output, HTML report layout, scheduling and
 * archive-only data. All fields are reference types, so anything not set on the builder or by a
 * later stage stays null, and the helper methods at the end turn that null into false instead of
 * throwing. The processType field decides which of the four mode checks is true; none is true when
 * it is null.
 */
package com.weldanex.task.collect.context;

import com.weldanex.task.enums.CollectMode;
import com.weldanex.task.enums.ProcessType;
import lombok.Builder;
import lombok.Data;

import java.io.InputStream;
import java.util.Map;

/**
 * 统一处理上下文
 * <p>
 * 整个处理流程共享的上下文对象，各阶段往里填充数据
 * </p>
 */
@Data
@Builder
public class CollectContext {
    // ==================== 通用字段 ====================

    /** 采集模式 */
    private CollectMode collectMode;

    /** 处理方式 */
    private ProcessType processType;

    /** 任务ID */
    private String taskId;
    /**
     * 主任务ID
     */
    private String mainTaskId;

    /** 业务线ID */
    private Long businessLineId;
    /** 业务线类型 */
    private Integer businessLineType;

    /** 关联模板ID */
    private Long templateId;

    /** 模板文件路径 */
    private String templatePath;

    /** 模板文件 Base64 */
    private String templateFileBase64;
    /**
     * 模板文件名称
     */
    private String templateFileName;
    /**
     * 是否启用OCR
     */
    private Boolean enableOcr;
    /** 是否启用语义 */
    private Boolean enableSemantic;
    /** 是否启用签名 */
    private Boolean enableSign;


    // ==================== 源文件信息 ====================

    /** 源文件路径 */
    private String sourceFilePath;
    /**
     * 原始文件名
     */
    private String sourceFileName;
    /**
     * 文件名称
     */
    private String fileName;
    /** 源文件大小（字节） */
    private Long sourceFileSize;

    /** 源文件流 */
    private InputStream sourceFileStream;

    /** 源文件 Base64 */
    private String sourceFileBase64;

    /** 源文件格式 */
    private String sourceFormat;

    /** 临时文件路径 */
    private String sourceTempPath;
    /**
     * 原始文件URL
     */
    private String sourceFileUrlOriginal;
    /**
     * 文件MD5
     */
    private String sourceFileMd5;

    // ==================== 业务信息 ====================
    /** 分类编码 */
    private String categoryCode;
    /** 分类名称 */
    private String categoryName;
    /** 业务线编码 */
    private String businessLineCode;
    /** 业务线名称 */
    private String businessLineName;
    /** 报告ID */
    private String reportId;
    /** 报告名称 */
    private String reportName;
    /**
     * 回调URL
     */
    private String callbackUrl;
    /**
     * 源文件页数
     */
    private Integer sourcePageCount;
    /**
     * 报告元数据
     */
    private Map<String, Object> reportMetadata;
    /**
     * 业务数据
     */
    private Map<String, Object> businessData;

    /**
     * 模板数据 XML
     */
    private String templateDataXml;

    /**
     * 绑定引擎执行结果
     */
    private String bindResultData;

    /**
     * 绑定引擎生成的 XML 数据
     */
    private String generatedXmlData;


    // ==================== 引擎处理相关 ====================
    /**
     * 引擎类型
     */
    private Integer engineType;




    // ==================== 模版处理相关 ====================


    /**
     * OT文件路径
     */
    private String otPath;

    /**
     * 模板Schema JSON字符串
     */
    private String schemaJson;

    /**
     * 模板绑定Schema JSON字符串
     */
    private String bindSchema;

    /**
     * 报告格式
     */
    private String outputFormat;
    /**
     * 模板配置
     */
    private String templateConfig;

    
    // ==================== HTML 报告处理相关 ====================
    /**
     * 目录ID
     */
    private Long directoryId;
    /**
     * HTML类型
     */
    private String htmlType;
    /**
     * HTML URI地址
     */
    private String htmlUri;
    /**
     * HTML宽度
     */
    private Float htmlWidth;
    /**
     * HTML高度
     */
    private Float htmlHeight;

    
    // ==================== 补充字段 ====================

    /**
     * 定时任务ID
     */
    private Long scheduleJobId;

    /**
     * 模板数据集ID
     */
    private Long dataSetId;

    /**
     * 数据源ID
     */
    private Long datasourceId;

    /**
     * 机构ID
     */
    private String orgId;

    /**
     * 备注
     */
    private String remark;

    // ==================== 仅归档模式字段 ====================

    /**
     * 是否仅归档模式
     */
    private Boolean archiveOnly;

    /**
     * 归档文件 URL
     */
    private String archiveFileUrl;

    /**
     * 归档存储类型
     */
    private String archiveStorageType;

    /**
     * 归档文件名称
     */
    private String archiveFileName;

    /**
     * 归档文件大小（字节）
     */
    private Long archiveFileSize;

    /**
     * SM4 密钥（十六进制字符串）
     */
    private String archiveSm4KeyHex;

    /**
     * SM3 哈希
     */
    private String archiveSm3Hash;

    CollectContext(
            final CollectMode collectMode,
            final ProcessType processType,
            final String taskId,
            final String mainTaskId,
            final Long businessLineId,
            final Integer businessLineType,
            final Long templateId,
            final String templatePath,
            final String templateFileBase64,
            final String templateFileName,
            final Boolean enableOcr,
            final Boolean enableSemantic,
            final Boolean enableSign,
            final String sourceFilePath,
            final String sourceFileName,
            final String fileName,
            final Long sourceFileSize,
            final InputStream sourceFileStream,
            final String sourceFileBase64,
            final String sourceFormat,
            final String sourceTempPath,
            final String sourceFileUrlOriginal,
            final String sourceFileMd5,
            final String categoryCode,
            final String categoryName,
            final String businessLineCode,
            final String businessLineName,
            final String reportId,
            final String reportName,
            final String callbackUrl,
            final Integer sourcePageCount,
            final Map<String, Object> reportMetadata,
            final Map<String, Object> businessData,
            final String templateDataXml,
            final String bindResultData,
            final String generatedXmlData,
            final Integer engineType,
            final String otPath,
            final String schemaJson,
            final String bindSchema,
            final String outputFormat,
            final String templateConfig,
            final Long directoryId,
            final String htmlType,
            final String htmlUri,
            final Float htmlWidth,
            final Float htmlHeight,
            final Long scheduleJobId,
            final Long dataSetId,
            final Long datasourceId,
            final String orgId,
            final String remark,
            final Boolean archiveOnly,
            final String archiveFileUrl,
            final String archiveStorageType,
            final String archiveFileName,
            final Long archiveFileSize,
            final String archiveSm4KeyHex,
            final String archiveSm3Hash) {
        // Each argument is stored exactly as given, with no null checks, defaults or copies, so a
        // null from the builder simply leaves the field unset.
        this.collectMode = collectMode;
        this.processType = processType;
        this.taskId = taskId;
        this.mainTaskId = mainTaskId;
        this.businessLineId = businessLineId;
        this.businessLineType = businessLineType;
        this.templateId = templateId;
        this.templatePath = templatePath;
        this.templateFileBase64 = templateFileBase64;
        this.templateFileName = templateFileName;
        // The three feature switches are Boolean, so each can be true, false or null; unboxing one
        // that the builder never set throws a NullPointerException.
        this.enableOcr = enableOcr;
        this.enableSemantic = enableSemantic;
        this.enableSign = enableSign;
        this.sourceFilePath = sourceFilePath;
        this.sourceFileName = sourceFileName;
        this.fileName = fileName;
        this.sourceFileSize = sourceFileSize;
        // The stream is kept as the same object, not read or buffered here, so whichever stage
        // reads it consumes it for every later stage; nothing in this class closes it.
        this.sourceFileStream = sourceFileStream;
        this.sourceFileBase64 = sourceFileBase64;
        this.sourceFormat = sourceFormat;
        this.sourceTempPath = sourceTempPath;
        this.sourceFileUrlOriginal = sourceFileUrlOriginal;
        this.sourceFileMd5 = sourceFileMd5;
        this.categoryCode = categoryCode;
        this.categoryName = categoryName;
        this.businessLineCode = businessLineCode;
        this.businessLineName = businessLineName;
        this.reportId = reportId;
        this.reportName = reportName;
        this.callbackUrl = callbackUrl;
        this.sourcePageCount = sourcePageCount;
        // Both maps are held by reference, so a stage that changes reportMetadata or businessData
        // after build changes what every holder of this context sees.
        this.reportMetadata = reportMetadata;
        this.businessData = businessData;
        this.templateDataXml = templateDataXml;
        this.bindResultData = bindResultData;
        this.generatedXmlData = generatedXmlData;
        this.engineType = engineType;
        this.otPath = otPath;
        this.schemaJson = schemaJson;
        this.bindSchema = bindSchema;
        this.outputFormat = outputFormat;
        this.templateConfig = templateConfig;
        this.directoryId = directoryId;
        this.htmlType = htmlType;
        this.htmlUri = htmlUri;
        this.htmlWidth = htmlWidth;
        this.htmlHeight = htmlHeight;
        this.scheduleJobId = scheduleJobId;
        this.dataSetId = dataSetId;
        this.datasourceId = datasourceId;
        this.orgId = orgId;
        this.remark = remark;
        // archiveOnly is also a nullable Boolean, so null and false are distinct values here; no
        // method in this class reads it.
        this.archiveOnly = archiveOnly;
        this.archiveFileUrl = archiveFileUrl;
        this.archiveStorageType = archiveStorageType;
        this.archiveFileName = archiveFileName;
        this.archiveFileSize = archiveFileSize;
        this.archiveSm4KeyHex = archiveSm4KeyHex;
        this.archiveSm3Hash = archiveSm3Hash;
    }

    /**
     * Written out by hand, so Lombok skips generating its own builder() and fills in the empty
     * nested builder class instead; each call returns a fresh builder, and fields left unset reach
     * the constructor as null.
     */
    public static CollectContextBuilder builder(){
        return new CollectContextBuilder();
    }

    // ==================== 便捷方法 ====================

    public static class CollectContextBuilder {
    }
    /**
     * 是否转换模式
     */
    public boolean isConvertMode() {
        // The constant sits on the left of equals, so a null processType returns false rather than
        // throwing; for example a context built without processType answers false to all four mode
        // checks.
        return ProcessType.CONVERT.equals(processType);
    }

    /**
     * 是否模板模式
     */
    public boolean isTemplateMode() {
        // Same null-tolerant comparison against TEMPLATE; the answer follows the current
        // processType, so a stage that calls setProcessType changes it for every later check.
        return ProcessType.TEMPLATE.equals(processType);
    }

    /**
     * 是否OFDDEV模式
     */
    public boolean isOfddevMode() {
        // True only when processType equals OFDDEV; nothing is cached, so the result is recomputed
        // from the field on each call.
        return ProcessType.OFDDEV.equals(processType);
    }

    /**
     * 是否HTML报告模式
     */
    public boolean isHtmlMode() {
        // Compares only processType with HTML; the HTML layout fields above are not checked, so a
        // true result does not mean htmlUri or the sizes are set.
        return ProcessType.HTML.equals(processType);
    }

    /**
     * 是否有源文件 Base64
     */
    public boolean hasSourceFileBase64() {
        // Null and empty both give false, but only emptiness is tested, so whitespace counts as
        // present: sourceFileBase64 = "" gives false while " " gives true. The content itself is
        // not decoded or validated.
        return sourceFileBase64 != null && !sourceFileBase64.isEmpty();
    }

    /**
     * 是否有源文件路径
     */
    public boolean hasSourceFilePath() {
        // Same rule for the path: null or "" gives false, and any other string gives true,
        // including one that names no existing file, since the file system is not touched.
        return sourceFilePath != null && !sourceFilePath.isEmpty();
    }

    /**
     * 是否有临时文件路径
     */
    public boolean hasSourceTempPath() {
        // Checks only the temporary path string; sourceFilePath and sourceTempPath are tested
        // independently, so both checks can be true at once.
        return sourceTempPath != null && !sourceTempPath.isEmpty();
    }

    /**
     * 是否有模板文件 Base64
     */
    public boolean hasTemplateFileBase64() {
        // Same null-or-empty test for the template content; templatePath and templateId are not
        // consulted, so a context with only a template path still returns false.
        return templateFileBase64 != null && !templateFileBase64.isEmpty();
    }

}
