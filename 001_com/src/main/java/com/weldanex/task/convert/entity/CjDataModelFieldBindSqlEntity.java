/*
 * Maps one row of table cj_data_model_field_bind_sql, tying a dataset or one of its fields to a
 * column of the data source table chosen by dsId, with its SQL type, an optional JSONB key and an
 * extra SQL condition. As in the template binding entity, Lombok supplies chaining setters and an
 * equals and hashCode over all fields, and the class carries the same state and audit columns.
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

@TableName("cj_data_model_field_bind_sql")
@Getter
@Setter
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
@Schema(description = "数据集库绑定")
public class CjDataModelFieldBindSqlEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * If the id is left null before insert, MyBatis-Plus assigns it from its ID generator.
	 */
	@TableId(type = IdType.ASSIGN_ID)
	@Schema(description = "数据主键")
	private Long id;

	@Schema(description = "数据集ID，字段为空模型配置")
	private Long modelId;

	@Schema(description = "数据字段ID")
	private Long fieldId;

	@Schema(description = "数据源ID")
	private Long dsId;

	@Schema(description = "sql表名")
	private String dsTableName;

	@Schema(description = "sql列名")
	private String dsColName;

	@Schema(description = "sql类型")
	private String dsColType;

	@Schema(description = "ARRAY子表子字段-jsonb内部key(缺省=字段名)")
	private String jsonbKey;

	@Schema(description = "sql扩展")
	private String sqlWhere;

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
