/*
 * Declares the data-collection service on top of MyBatis-Plus's generic IService for
 * DataCollectionEntity. It adds creation, paging, detail lookup, editing, JSON import, conversion
 * from sources, and saving and listing of bound SQL for collections.
 */
package com.weldanex.task.convert.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.task.convert.dto.collection.CollectionDTO;
import com.weldanex.task.convert.entity.CjDataModelFieldBindSqlEntity;
import com.weldanex.task.convert.entity.DataCollectionEntity;
import com.weldanex.task.convert.vo.collection.AddCollectionVo;
import com.weldanex.task.convert.vo.collection.AddSourceCollVo;
import com.weldanex.task.convert.vo.collection.CjDataModelBindSaveVo;
import com.weldanex.task.convert.vo.collection.DataCollectionPageVo;
import com.weldanex.task.convert.vo.collection.EditCollectionVo;

import java.util.List;

/**
 * Extending IService brings MyBatis-Plus's generic save, update, remove and query methods for
 * DataCollectionEntity alongside the custom operations below.
 */
public interface DataCollectionService extends IService<DataCollectionEntity> {

    void add(AddCollectionVo addCollectionVo);

    Page<DataCollectionEntity> pageList(DataCollectionPageVo dataCollectionPageVo);

    List<DataCollectionEntity> listRootByBusLineId(Long busLineId);

    CollectionDTO detail(Long id, Long busLineId, Long busLineName);

    /**
     * Overload of detail that adds an includeAll flag to the same id and business-line arguments.
     */
    CollectionDTO detail(Long id, Long busLineId, Long busLineName, Boolean includeAll);

    Boolean edit(EditCollectionVo vo);

    /**
     * 从JSON字符串导入数据集
     * @param jsonString JSON字符串
     * @return 是否成功
     */
    Boolean importStr(String jsonString);

    /**
     * Same import as importStr(String), but with a business line ID attached to the imported data set.
     */
    Boolean importStr(String jsonString, Long busLineId);

    Boolean sourcesConvertColl(AddSourceCollVo vo);

    /**
     * Saving returns the resulting bind-SQL entities, and listBindSql reads the same entity type
     * back by collection ID.
     */
    List<CjDataModelFieldBindSqlEntity> saveBindSql(CjDataModelBindSaveVo vo);

    List<CjDataModelFieldBindSqlEntity> listBindSql(Long collectionId);
}
