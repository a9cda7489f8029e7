package com.weldanex.task.convert.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.task.convert.entity.DataFieldEntity;

import java.io.Serializable;
import java.util.List;

public interface DataFieldService extends IService<DataFieldEntity> {

    boolean removeByDataSetId(Serializable dataSetId);

    List<DataFieldEntity> getTableFieldListByDataSetId(Long dataSetId);

    /**
     * parentId is a String here, unlike the Long data set ID. Callers must pass it in the form the
     * field table stores.
     */
    DataFieldEntity getParentArryField(Long dataSetId,String parentId);
}
