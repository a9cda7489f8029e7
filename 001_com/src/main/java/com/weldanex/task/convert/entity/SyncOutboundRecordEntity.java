/*
 * Maps one row of the sync_outbound_record table through MyBatis-Plus, describing a single
 * notification to a downstream system together with its retry bookkeeping. Lombok generates
 * getters, field-based equals and hashCode, and setters that return this, so a record can be built
 * in one chained expression. Each row groups task and target identity, business ids, the archived
 * file's location with an optional SM4 key and SM3 digest, a JSON payload snapshot, and the send
 * state. Status and source are plain strings, and nothing in the class limits them to the STATUS_
 * and SOURCE_ constants. When id is left null, MyBatis-Plus fills it on insert with its ASSIGN_ID
 * generator.
 */
package com.weldanex.task.convert.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 下游同步通知记录实体
 */
@EqualsAndHashCode(callSuper = false)
@Data
@Schema(description = "下游同步通知记录实体")
@TableName("sync_outbound_record")
@Accessors(chain = true)
public class SyncOutboundRecordEntity implements Serializable {

    /**
     * Under MyBatis-Plus's default update strategy, a null field is left out of the SQL, so an
     * updateById keeps the old column value wherever the entity holds null. errorMessage,
     * nextRetryTime and endTime use FieldStrategy.ALWAYS instead, so setting one of them to null
     * stores NULL in its column. Any other field can only be overwritten with a non-null value
     * this way. serialVersionUID is pinned to 1L so that serialized instances stay readable across
     * builds; changing it makes previously serialized records fail to deserialize.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    // ==================== 枚举常量 ====================

    /** 来源链路：上传归档 */
    public static final String SOURCE_CONVERT = "CONVERT";
    /** 来源链路：模板套打 */
    public static final String SOURCE_PRINT = "PRINT";

    /** 重试状态：待发送/待重试 */
    public static final String STATUS_PENDING = "PENDING";
    /** 重试状态：已送达 */
    public static final String STATUS_SENT = "SENT";
    /** 重试状态：失败（重试耗尽） */
    public static final String STATUS_FAILED = "FAILED";

    /** 记录ID（雪花） */
    @TableId(type = IdType.ASSIGN_ID)
    @Schema(description = "记录ID（雪花）")
    private Long id;

    // ==================== 幂等与溯源 ====================

    /** 子任务号（幂等键之一） */
    @Schema(description = "子任务号（幂等键之一）")
    private String taskId;

    /** 主任务号 */
    @Schema(description = "主任务号")
    private String mainTaskId;

    /** 来源链路：CONVERT 上传归档 / PRINT 模板套打 */
    @Schema(description = "来源链路：CONVERT上传归档 / PRINT模板套打")
    private String source;

    /** 目标系统编码（幂等键之二） */
    @Schema(description = "目标系统编码（幂等键之二）")
    private String targetCode;

    /** 目标接收地址（发送前快照固化） */
    @Schema(description = "目标接收地址（发送前快照固化）")
    private String targetUrl;

    // ==================== 业务标识 ====================

    /** med-index 文档号 */
    @Schema(description = "med-index 文档号")
    private String docId;

    /** med-index 文件号 */
    @Schema(description = "med-index 文件号")
    private String fileId;

    /** med-index 索引号 */
    @Schema(description = "med-index 索引号")
    private String indexId;

    /** 外部报告单号 */
    @Schema(description = "外部报告单号")
    private String reportId;

    // ==================== 归档文件定位 ====================

    /** 归档 OFD 统一存储永久地址 */
    @Schema(description = "归档 OFD 统一存储永久地址")
    private String resultFilePath;

    /** 归档文件名 */
    @Schema(description = "归档文件名")
    private String resultFileName;

    /** 归档文件字节数 */
    @Schema(description = "归档文件字节数")
    private Long resultFileSize;

    /** 归档 OFD 页数 */
    @Schema(description = "归档 OFD 页数")
    private Integer resultPageCount;

    /** 统一存储类型（minio/local），共用存储时下游直读 */
    @Schema(description = "统一存储类型（minio/local），共用存储时下游直读")
    private String storageType;

    /** 统一存储文件 key（= resultFilePath） */
    @Schema(description = "统一存储文件 key（= resultFilePath）")
    private String storagePath;

    /** SM4 解密密钥（Hex，可空） */
    @Schema(description = "SM4 解密密钥（Hex，可空）")
    private String sm4KeyHex;

    /** SM3 内容摘要（Hex，可空） */
    @Schema(description = "SM3 内容摘要（Hex，可空）")
    private String sm3Hash;

    /** 请求体 JSON 快照（不含 timestamp，发送时注入当次时间戳） */
    @Schema(description = "请求体 JSON 快照（不含 timestamp，发送时注入当次时间戳）")
    private String payload;

    // ==================== 发送与重试 ====================

    /** 状态：PENDING/SENT/FAILED */
    @Schema(description = "状态：PENDING/SENT/FAILED")
    private String status;

    /** 已重试次数（含首次） */
    @Schema(description = "已重试次数（含首次）")
    private Integer retryCount;

    /** 最近一次失败原因（截断2000） */
    @Schema(description = "最近一次失败原因（截断2000）")
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String errorMessage;

    /** 下游回执摘要（截断2000） */
    @Schema(description = "下游回执摘要（截断2000）")
    private String responseBody;

    /** 下次重发时间（耗尽后为 null） */
    @Schema(description = "下次重发时间（耗尽后为 null）")
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private LocalDateTime nextRetryTime;

    /** 终态时间（SENT 或重试耗尽） */
    @Schema(description = "终态时间（SENT 或重试耗尽）")
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private LocalDateTime endTime;

    /** 建单时间 */
    @Schema(description = "建单时间")
    private LocalDateTime createTime;

    /** 更新时间（扫描 CAS 依据） */
    @Schema(description = "更新时间（扫描 CAS 依据）")
    private LocalDateTime updateTime;
}
