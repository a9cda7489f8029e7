/*
 * Maps one row of table cj_data_model_field_bind_pl, linking a dataset field (modelId, fieldId) to
 * a template table column, its type and an extra condition, plus state and audit columns. Lombok
 * generates getters and setters that return the entity, so calls can be chained, and equals and
 * hashCode compare every field, including id and the audit timestamps.
 */
package com.weldanex.task.convert.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.time.LocalDateTime;

@TableName("cj_data_model_field_bind_pl")
@Getter
@Setter
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
@Schema(description = "模板数据集绑定")
public class CjDataModelFieldBindPlEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * MyBatis-Plus fills this id with a generated number on insert when it is left null, so
	 * callers need not set it.
	 */
	@TableId(type = IdType.ASSIGN_ID)
	@Schema(description = "数据主键")
	private Long id;

	@Schema(description = "数据集ID")
	private Long modelId;

	@Schema(description = "数据字段ID")
	private Long fieldId;

	@Schema(description = "模板表名")
	private String plTableName;

	@Schema(description = "模板列名")
	private String plColName;

	@Schema(description = "模板类型")
	private String plColType;

	@Schema(description = "模板扩展条件")
	private String plWhere;

	@Schema(description = "备注说明")
	private String remark;

	@Schema(description = "状态，默认0")
	private Integer state;

	private String createById;
	private String createByName;
	private LocalDateTime createByTime;
	private String updateById;
	private String updateByName;
	private LocalDateTime updateByTime;

}
