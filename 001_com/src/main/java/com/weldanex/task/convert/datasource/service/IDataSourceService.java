package com.weldanex.task.convert.datasource.service;

import com.weldanex.task.convert.datasource.bean.DataSourceInfo;
import com.weldanex.task.convert.datasource.exception.OperateException;
import com.weldanex.task.convert.datasource.schema.Field;
import com.weldanex.task.convert.datasource.schema.Schema;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 数据源Service接口定义
 *
 */
public interface IDataSourceService {

    /**
     * 获取数据源模式信息
     *
     * 根据数据源信息动态连接数据库，获取表结构信息
     * 支持 MySQL、PostgreSQL、Oracle 等数据库
     *
     * @param dataSourceInfo 数据源信息
     * @return 模式信息对象（包含表列表、字段列表等）
     * @throws OperateException 当连接失败或SQL执行异常时抛出
     */
    Schema getDataSourceSchema(DataSourceInfo dataSourceInfo) throws OperateException;

    /**
     * 根据动态表名获取数据
     *
     * @param dataSourceInfo 数据源信息
     * @param tableName 表名
     * @param filterCondition 过滤条件（WHERE 子句内容；为空则查询全表）
     * @return 数据列表（结果为List<Map>类型）
     * @throws OperateException 当连接失败或SQL执行异常时抛出
     */
    List<Map<String, Object>> getDataList(DataSourceInfo dataSourceInfo, String tableName, String filterCondition)
            throws OperateException, SQLException;

    /**
     * 测试数据源连接
     *
     * @param dataSourceInfo 数据源信息
     * @return 连接是否成功
     * @throws OperateException 当连接异常时抛出
     */
    boolean testDataSource(DataSourceInfo dataSourceInfo) throws OperateException;

    /**
     * 获取数据源的 Schema 列表
     *
     * @param dataSourceInfo 数据源信息
     * @return Schema 名称列表（结果为List<String>类型）
     * @throws OperateException 当连接失败或SQL执行异常时抛出
     */
    List<String> getDataSourceSchemas(DataSourceInfo dataSourceInfo) throws OperateException;

    /**
     * 执行 SQL 查询并返回结果
     *
     * @param dataSourceInfo 数据源信息
     * @param sql SQL语句（支持 SELECT、SHOW、DESC 等查询语句）
     * @return 查询结果（List<Map<String, Object>> 类型，key为列名，value为列值）
     * @throws OperateException 当连接失败或SQL执行异常时抛出
     */
    List<Map<String, Object>> executeQuery(DataSourceInfo dataSourceInfo, String sql) throws OperateException;

    /**
     * 执行 SQL 更新
     *
     * @param dataSourceInfo 数据源信息
     * @param sql SQL语句（支持 INSERT、UPDATE、DELETE 等DML语句）
     * @return 影响的行数
     * @throws OperateException 当连接失败或SQL执行异常时抛出
     */
    int executeUpdate(DataSourceInfo dataSourceInfo, String sql) throws OperateException;

    /**
     * 获取指定表的字段信息
     *
     * @param dataSourceInfo 数据源信息（包含连接配置和schema）
     * @param tableName 表名（不含schema前缀）
     * @return 字段列表
     * @throws OperateException 当连接失败或查询异常时抛出
     */
    List<Field> getTableFields(DataSourceInfo dataSourceInfo, String tableName) throws OperateException;
}
