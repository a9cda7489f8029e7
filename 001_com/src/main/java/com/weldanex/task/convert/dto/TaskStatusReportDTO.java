/*
 * Collects everything a task status report needs in one flat object. It holds document and task
 * ids, patient and institution fields, business and business-line ids, the current phase, the OFD
 * and semantic output files, and the outcome with an open map of extra business data.
 */
package com.weldanex.task.convert.dto;

import com.weldanex.task.convert.enums.TaskPhase;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * 任务状态上报DTO（TaskStatusReportServiceImpl 组装业务报文用）
 */
@Data
public class TaskStatusReportDTO {

    /** 文档ID */
    private String docId;
    /** 任务ID */
    private String taskId;
    /** 父任务ID */
    private String parentTaskId;

    // ==================== 患者/机构 ====================
    private String ecardId;
    private String zjlx;
    private String zjhm;
    private String hzxm;
    private String yljgdm;
    private String ywsj;

    // ==================== 业务信息 ====================
    private Long businessId;
    private String busCode;
    private String busTypeCode;
    private String busTypeName;
    private Long businessLineId;

    // ==================== 阶段 ====================
    private TaskPhase phase;
    /**
     * phase keeps the enum, while phaseCode, phaseDescription and phaseOrder hold its parts as
     * plain values; nothing in this class keeps them in step, so they should be set together.
     */
    private String phaseCode;
    private String phaseDescription;
    private Integer phaseOrder;
    private LocalDateTime timestamp;

    private String processType;
    private Long templateId;

    // ==================== OFD文件 ====================
    private String ofdFilePath;
    private String ofdFileName;
    private Long ofdFileSize;
    private Integer ofdPageCount;
    private Float ofdWidth;
    private Float ofdHeight;

    // ==================== 语义识别 ====================
    private String semanticResultPath;
    private String semanticFileName;
    private Long semanticFileSize;

    // ==================== 结果 ====================
    private Boolean success;
    private String errorMessage;
    /**
     * An open map for extra business values; this class puts no limit on its keys.
     */
    private Map<String, Object> businessData;
}
