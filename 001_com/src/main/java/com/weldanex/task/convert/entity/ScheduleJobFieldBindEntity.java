/*
 * Pairs one view column of a scheduled job with one dataset field. It adds an optional JSON key
 * used for array sub-fields and an optional extra SQL fragment. Every id is serialized as a string
 * so large values stay exact on the client side.
 */
package com.weldanex.task.convert.entity;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 任务级字段映射：视图列 <-> 模型字段。
 * 不是独立的表，由 cj_data_model_field_bind_sql 的行组装（见 ScheduleJobStorageServiceImpl）。
 */
@Data
@Schema(description = "任务级字段映射(视图列<->模型字段)")
public class ScheduleJobFieldBindEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "绑定记录ID(cj_data_model_field_bind_sql.id)")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;

    @Schema(description = "任务ID")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long jobId;

    @Schema(description = "模型(数据集)ID")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long modelId;

    /**
     * Together, jobId, modelId and fieldId say which field of which dataset this view column fills
     * for the job.
     */
    @Schema(description = "模型字段ID(必填)")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long fieldId;

    @Schema(description = "视图列名")
    private String dsColName;

    @Schema(description = "视图列类型")
    private String dsColType;

    @Schema(description = "ARRAY子字段-jsonb内部key(缺省=字段名)")
    private String jsonbKey;

    @Schema(description = "sql扩展")
    private String sqlWhere;

    /**
     * Both timestamps are written as yyyy-MM-dd HH:mm:ss text rather than the default ISO form
     * with a T separator.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime createTime;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime updateTime;
}
