/*
 * Maps one row of cj_data_model_field. modelId names the owning dataset, while fkModelId and
 * pkFieldId link the field to a related dataset and to that dataset's key field.
 */
package com.weldanex.task.convert.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 数据集字段
 */
@Data
@TableName("cj_data_model_field")
@Schema(description = "数据集字段")
public class DataFieldEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "字段ID")
    private Long id;

    @Schema(description = "数据集ID")
    private Long modelId;

    @Schema(description = "字段名")
    private String name;

    /**
     * These values line up with the DataTypeEnum codes 0 to 3.
     */
    @Schema(description = "字段类型：0=字段，1=数组子表，2=文本，3=对象")
    private Integer type;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "默认值")
    private String defValue;

    @Schema(description = "状态：1 正常")
    private Integer state;

    @Schema(description = "关联(父)数据集ID")
    private Long fkModelId;

    @Schema(description = "关联主键字段ID")
    private Long pkFieldId;

    private String createById;
    private String createByName;
    private LocalDateTime createByTime;
    private String updateById;
    private String updateByName;
    private LocalDateTime updateByTime;
}
