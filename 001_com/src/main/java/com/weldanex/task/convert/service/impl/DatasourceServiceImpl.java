/*
 * Manages stored data-source configurations in the datasource table and answers metadata and data
 * requests for one stored source by id. Edits and deletes also evict the matching pool held by
 * DynamicDataSourceService. Metadata and row reads build a new DataSourceServiceImpl from the
 * converted entity on each call. buildQuery supplies the shared filter and sort order for both the
 * paged and the unpaged list.
 */
package com.weldanex.task.convert.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.task.convert.datasource.exception.OperateException;
import com.weldanex.task.convert.datasource.schema.Schema;
import com.weldanex.task.convert.datasource.schema.Table;
import com.weldanex.task.convert.datasource.service.impl.DataSourceServiceImpl;
import com.weldanex.task.convert.dto.DatasourcePageDTO;
import com.weldanex.task.convert.entity.DatasourceEntity;
import com.weldanex.task.convert.mapper.DatasourceMapper;
import com.weldanex.task.convert.service.DynamicDataSourceService;
import com.weldanex.task.convert.service.IDatasourceService;
import com.weldanex.task.convert.util.DataSourceConvert;
import com.weldanex.task.convert.vo.AddDatasourceVO;
import com.weldanex.task.convert.vo.DatasourcePageVO;
import com.weldanex.task.convert.vo.UpdateDatasourceVO;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 数据源配置服务：datasource 表的增删改查，按数据源ID取元数据和数据，连接池刷新
 */
@Service
public class DatasourceServiceImpl extends ServiceImpl<DatasourceMapper, DatasourceEntity> implements IDatasourceService {

    /** DynamicDataSourceService 依赖本服务读取配置，这里延迟注入以免循环依赖 */
    @Lazy
    @Autowired
    private DynamicDataSourceService dynamicDataSourceService;

    /**
     * Copies same-named properties from the request. A missing state becomes 1, and both
     * timestamps share one instant. Returns the inserted row count.
     */
    @Override
    public int addDatasource(AddDatasourceVO addDatasourceVO) {
        DatasourceEntity entity = BeanUtil.copyProperties(addDatasourceVO, DatasourceEntity.class);
        if (entity.getState() == null) {
            entity.setState(1);
        }
        entity.setCreateTime(LocalDateTime.now());
        entity.setUpdateTime(entity.getCreateTime());
        return baseMapper.insert(entity);
    }

    /**
     * Evicts the cached pool even when no row matched, so the result is 0 for an unknown id.
     */
    @Override
    public int deleteById(Long id) {
        int rows = baseMapper.deleteById(id);
        dynamicDataSourceService.removeDataSource(id);
        return rows;
    }

    /**
     * Returns -1 when no row has the id, otherwise the updated row count. The row is loaded first,
     * so fields left null in the request keep their stored values.
     */
    @Override
    public int UpdateById(UpdateDatasourceVO updateDatasourceVO) {
        DatasourceEntity entity = baseMapper.selectById(updateDatasourceVO.getId());
        if (entity == null) {
            return -1;
        }
        BeanUtil.copyProperties(updateDatasourceVO, entity, CopyOptions.create().ignoreNullValue());
        entity.setUpdateTime(LocalDateTime.now());
        int rows = baseMapper.updateById(entity);
        // 配置已变，旧连接池作废，下次使用时按新配置重建
        dynamicDataSourceService.removeDataSource(entity.getId());
        return rows;
    }

    /**
     * A null page number or size falls back to 1 or 10. For example, pageNum 3 and pageSize 20
     * yield rows 41 to 60 of the filtered, ordered set, each copied into a DTO.
     */
    @Override
    public IPage<DatasourcePageDTO> getByPage(DatasourcePageVO datasourcePageVO) {
        Page<DatasourceEntity> page = new Page<>(
                datasourcePageVO.getPageNum() == null ? 1 : datasourcePageVO.getPageNum(),
                datasourcePageVO.getPageSize() == null ? 10 : datasourcePageVO.getPageSize());
        return baseMapper.selectPage(page, buildQuery(datasourcePageVO))
                .convert(e -> BeanUtil.copyProperties(e, DatasourcePageDTO.class));
    }

    /**
     * Writes only id, state and update time from a fresh entity, without loading the row first.
     */
    @Override
    public int updateState(UpdateDatasourceVO updateDatasourceVO) {
        DatasourceEntity entity = new DatasourceEntity();
        entity.setId(updateDatasourceVO.getId());
        entity.setState(updateDatasourceVO.getState());
        entity.setUpdateTime(LocalDateTime.now());
        return baseMapper.updateById(entity);
    }

    /**
     * An unknown id raises OperateException. Otherwise the entity is converted into a connection
     * description and read through a new DataSourceServiceImpl, not through the pools of
     * dynamicDataSourceService.
     */
    @Override
    public List<Map<String, Object>> getDataList(Long id, String tableName, String condition)
            throws SQLException, OperateException {
        DatasourceEntity entity = baseMapper.selectById(id);
        if (entity == null) {
            throw new OperateException("数据源不存在: " + id);
        }
        return new DataSourceServiceImpl().getDataList(DataSourceConvert.convert(entity), tableName, condition);
    }

    /**
     * An unknown id yields an empty list, not an exception. Names follow the order of the schema's
     * table list.
     */
    @Override
    public List<String> getTableByDataSourceId(Long id) {
        List<String> names = new ArrayList<>();
        DatasourceEntity entity = baseMapper.selectById(id);
        if (entity == null) {
            return names;
        }
        Schema schema = new DataSourceServiceImpl().getDataSourceSchema(DataSourceConvert.convert(entity));
        for (Table table : schema.getTables()) {
            names.add(table.getName());
        }
        return names;
    }

    @Override
    public int getCount() {
        // selectCount(null) counts every row. toIntExact throws ArithmeticException if the count
        // exceeds Integer.MAX_VALUE.
        return Math.toIntExact(baseMapper.selectCount(null));
    }

    /**
     * Uses the same filters and order as getByPage but without paging, so pageNum and pageSize are
     * ignored.
     */
    @Override
    public List<DatasourcePageDTO> listDataSourceList(DatasourcePageVO datasourcePageVO) {
        return BeanUtil.copyToList(baseMapper.selectList(buildQuery(datasourcePageVO)), DatasourcePageDTO.class);
    }

    /**
     * Returns true whenever the delegate returns without throwing.
     */
    @Override
    public boolean refreshDataSource(Long datasourceId) {
        dynamicDataSourceService.refreshDataSource(datasourceId);
        return true;
    }

    @Override
    public boolean testConnection(Long id) {
        return dynamicDataSourceService.testConnection(id);
    }

    /**
     * A null request adds no filter. Each condition is added only when its value is present: name
     * as a contains-style LIKE, the rest as equality. Rows come newest first, and descending id
     * breaks ties between equal create times so page boundaries stay stable.
     */
    private LambdaQueryWrapper<DatasourceEntity> buildQuery(DatasourcePageVO vo) {
        LambdaQueryWrapper<DatasourceEntity> wrapper = new LambdaQueryWrapper<>();
        if (vo != null) {
            wrapper.like(StrUtil.isNotBlank(vo.getName()), DatasourceEntity::getName, vo.getName())
                    .eq(StrUtil.isNotBlank(vo.getDbType()), DatasourceEntity::getDbType, vo.getDbType())
                    .eq(vo.getState() != null, DatasourceEntity::getState, vo.getState())
                    .eq(vo.getCategory() != null, DatasourceEntity::getCategory, vo.getCategory());
        }
        wrapper.orderByDesc(DatasourceEntity::getCreateTime).orderByDesc(DatasourceEntity::getId);
        return wrapper;
    }
}
