/*
 * Reads the fields of a data model. selectByModelId returns every field of one model from
 * cj_data_model_field, oldest first by create_by_time. getParentArrayField looks up a single field
 * by model id and name, and its SQL is mapped outside the annotations.
 */
package com.weldanex.task.convert.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.task.convert.entity.DataFieldEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface DataFieldMapper extends BaseMapper<DataFieldEntity> {

    /**
     * 根据模型ID查询字段列表
     * @param modelId 数据集合ID
     * @return 符合条件的字段列表，按创建时间升序排序
     */
    @Select("SELECT * FROM cj_data_model_field WHERE model_id = #{modelId} ORDER BY create_by_time ASC")
    List<DataFieldEntity> selectByModelId(@Param("modelId") Long modelId);

    /**
     * 根据模型id和名称query 父字段
     * @param modelId 模型ID
     * @param name 字段名称
     */
    DataFieldEntity getParentArrayField(@Param("modelId") Long modelId,
                                        @Param("name") String name);
}
