/*
 * Declares checks for a table or view in a datasource and creation of missing tables from data
 * models.
 */
package com.weldanex.task.convert.service;

public interface IPhysicalTableService {
    /** 判断物理表/视图是否存在（优先表存在，其次视图） */
    boolean tableExists(Long datasourceId, String fullTableName);
    /** 确保物理表存在，不存在则依据数据模型字段创建（MySQL/PG）；成功或已存在返回true */
    boolean ensureTable(Long modelId, Long datasourceId, String tableName);
}
