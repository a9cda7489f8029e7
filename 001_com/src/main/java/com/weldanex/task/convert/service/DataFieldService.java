package com.weldanex.task.convert.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.task.convert.entity.DataFieldEntity;

import java.io.Serializable;
import java.util.List;

public interface DataFieldService extends IService<DataFieldEntity> {

    boolean removeByDataSetId(Serializable dataSetId);

    List<DataFieldEntity> getTableFieldListByDataSetId(Long dataSetId);

    /**
     * The ARRAY field of this data set that has the given name.
     */
    DataFieldEntity getParentArryField(Long dataSetId,String name);
}
