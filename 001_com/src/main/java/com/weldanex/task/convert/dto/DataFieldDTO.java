/*
 * Carries one stored dataset field out through the API, with its creation and update times and the
 * ids of a linked dataset and key field; type uses the codes listed on it.
 */
package com.weldanex.task.convert.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * 字段详情
 */
@Data
@Schema(description = "字段详情")
public class DataFieldDTO {

    private Long id;
    private Long modelId;
    private String name;
    @Schema(description = "字段类型：0=字段，1=数组子表，2=文本，3=对象")
    private Integer type;
    private String remark;
    private String defValue;
    private Integer state;
    private Long fkModelId;
    private Long pkFieldId;
    private LocalDateTime createByTime;
    private LocalDateTime updateByTime;
}
