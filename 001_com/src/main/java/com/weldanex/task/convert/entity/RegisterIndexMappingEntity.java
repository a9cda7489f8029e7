/*
 * Maps one register_index_mapping row, which links a named index definition to a dataset and a
 * business line. It keeps both the raw index JSON and a bound version of it as text.
 */
package com.weldanex.task.convert.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 注册索引码关联表
 */
@Data
@TableName("register_index_mapping")
@Schema(description = "挂号索引映射")
public class RegisterIndexMappingEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This id and the other two ids below are written as JSON strings through ToStringSerializer,
     * which keeps long values exact in JavaScript.
     */
    @Schema(description = "映射ID")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;

    @Schema(description = "映射名称")
    private String name;

    @Schema(description = "数据集ID")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long dataCollectionId;

    @Schema(description = "业务线ID")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long businessLineId;

    /**
     * RegisterIndexMappingDTO carries the same kind of index JSON, as a string, in its data field.
     */
    @Schema(description = "索引JSON")
    private String regIndexJson;

    @Schema(description = "绑定后的索引JSON")
    private String bindRegIndexJson;

    @Schema(description = "状态：1 正常")
    private Integer state;

    @Schema(description = "创建时间")
    private LocalDateTime createDate;

    @Schema(description = "更新时间")
    private LocalDateTime updateDate;
}
