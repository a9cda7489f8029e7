/*
 * Declares datasource management on top of MyBatis-Plus IService. It covers adding, deleting,
 * updating, paging and state-toggling datasource rows, reading table data and table names, and
 * refreshing or testing a datasource's pool.
 */
package com.weldanex.task.convert.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.task.convert.datasource.exception.OperateException;
import com.weldanex.task.convert.dto.DatasourcePageDTO;
import com.weldanex.task.convert.entity.DatasourceEntity;
import com.weldanex.task.convert.vo.AddDatasourceVO;
import com.weldanex.task.convert.vo.DatasourcePageVO;
import com.weldanex.task.convert.vo.UpdateDatasourceVO;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDatasourceService extends IService<DatasourceEntity> {

    int  addDatasource(AddDatasourceVO addDatasourceVO);

    /**
     * deleteById(Long) returns an int, unlike the inherited IService removal methods, which return
     * boolean.
     */
    int deleteById(Long id);

    /**
     * Capitalised UpdateById takes an update VO and is a separate method from IService's inherited
     * updateById(entity).
     */
    int UpdateById(UpdateDatasourceVO updateDatasourceVO);

    IPage<DatasourcePageDTO> getByPage(DatasourcePageVO datasourcePageVO);

    int updateState(UpdateDatasourceVO updateDatasourceVO);

    // 返回统一格式：Map<String,Object> 的列表
    List<Map<String, Object>> getDataList(Long id, String tableName, String condition) throws SQLException, OperateException;

    List<String> getTableByDataSourceId(Long id);

    int getCount();

    List<DatasourcePageDTO> listDataSourceList(DatasourcePageVO datasourcePageVO);

    /**
     * 刷新数据源连接池
     * 当数据源配置发生变化时，需要重新创建连接池
     *
     * @param datasourceId 数据源ID
     * @return 是否成功
     */
    boolean refreshDataSource(Long datasourceId);

    /**
     * 测试数据源连接
     * @param id 数据源ID
     * @return 是否成功
     */
    boolean testConnection(Long id);
}
