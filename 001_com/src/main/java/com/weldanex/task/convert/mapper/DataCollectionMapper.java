/*
 * Gives MyBatis-Plus CRUD for data collection rows through BaseMapper, plus four extra lookups: a
 * paged list filtered by name and business line, a detail lookup by id and business line, a
 * selectById override whose only change is binding its argument to the name id, and a list of the
 * top-level models under one business line.
 */
package com.weldanex.task.convert.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.task.convert.entity.DataCollectionEntity;

import java.io.Serializable;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DataCollectionMapper extends BaseMapper<DataCollectionEntity> {

    /**
     * 分页查询
     */
    Page<DataCollectionEntity> pageList(@Param("page") Page<Object> page,
                                         @Param("name") String name,
                                        @Param("busLineId") Long busLineId,
                                        @Param("busLineName") String busLineName);


    /**
     * pageList, detail and listRootByBusLineId carry no SQL annotation, so each one needs a mapped
     * statement with the same id defined outside this interface.
     */
    DataCollectionEntity detail(@Param("id") Long id,
                                @Param("busLineId") Long busLineId,
                                @Param("busLineName") Long busLineName);

    /**
     * 重写selectById，加上@Param注解
     */
    @Override
    DataCollectionEntity selectById(@Param("id") Serializable id);

    /**
     * 根据业务线id查询所有顶级数据模型
     * @param busLineId 业务线id
     * @return 选定业务线下的所有顶级数据模型
     */
    List<DataCollectionEntity> listRootByBusLineId(
            @Param("busLineId") Long busLineId);
}
