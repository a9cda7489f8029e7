package com.weldanex.task.convert.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.task.convert.entity.CjDataModelFieldBindSqlEntity;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 数据模型绑定只读SQL Mapper接口（对应表 cj_data_model_field_bind_sql）
 */
@Mapper
public interface CjDataModelFieldBindSqlMapper extends BaseMapper<CjDataModelFieldBindSqlEntity> {

    /**
     * 根据模型ID查询第一个绑定的数据源ID
     * 优先取model级别的绑定（field_id IS NULL），如无则取第一个field级别绑定
     *
     * @param modelId 模型ID
     * @return 数据源ID，未找到返回null
     */
    @Select("SELECT ds_id FROM cj_data_model_field_bind_sql " +
            "WHERE model_id = #{modelId} AND ds_id IS NOT NULL " +
            "ORDER BY (field_id IS NULL) DESC, id " +
            "LIMIT 1")
    Long selectDsIdByModelId(@Param("modelId") Long modelId);
}
