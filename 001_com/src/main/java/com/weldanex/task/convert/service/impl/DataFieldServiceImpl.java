/*
 * Reads and deletes the field rows that belong to a data set, using MyBatis-Plus. The data set id
 * is matched against the modelId column. Both read methods pass their work to custom
 * DataFieldMapper queries.
 */
package com.weldanex.task.convert.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.task.convert.entity.DataFieldEntity;
import com.weldanex.task.convert.mapper.DataFieldMapper;
import com.weldanex.task.convert.service.DataFieldService;

import java.io.Serializable;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 数据集字段服务实现
 */
@Service
public class DataFieldServiceImpl extends ServiceImpl<DataFieldMapper, DataFieldEntity> implements DataFieldService {

    /**
     * Deletes every field whose modelId equals the given id. It returns true only if at least one
     * row was removed.
     */
    @Override
    public boolean removeByDataSetId(Serializable dataSetId) {
        return remove(new LambdaQueryWrapper<DataFieldEntity>().eq(DataFieldEntity::getModelId, dataSetId));
    }

    /** 数据集全部字段，按创建时间升序 */
    @Override
    public List<DataFieldEntity> getTableFieldListByDataSetId(Long dataSetId) {
        return baseMapper.selectByModelId(dataSetId);
    }

    /**
     * Passes both arguments unchanged to the mapper's getParentArrayField query.
     */
    @Override
    public DataFieldEntity getParentArryField(Long dataSetId, String name) {
        return baseMapper.getParentArrayField(dataSetId, name);
    }
}
