/*
 * Runs PostgreSQL DDL and queries through Spring's JdbcTemplate against either the injected
 * default data source or one looked up by id from DynamicDataSourceService. Table and column names
 * go through quotePgIdent, so they are double-quoted and case-sensitive, while column definitions,
 * type strings and whole SQL statements are concatenated exactly as given. Each WithDatasource
 * method has a twin that passes a null id to use the default template. queryForMap, count,
 * executeSql and update always use the default template.
 */
package com.weldanex.task.convert.util;

import com.weldanex.task.convert.service.DynamicDataSourceService;

import java.util.List;
import java.util.Map;

import jakarta.annotation.Resource;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * JDBC工具类
 */
@Component
public class JdbcUtil {

    private static final Logger log = LoggerFactory.getLogger(JdbcUtil.class);

    @Resource
    private JdbcTemplate jdbcTemplate; // 默认使用主数据源

    @Resource
    private DynamicDataSourceService dynamicDataSourceService; // 动态数据源服务

    /**
     * 将字符串用双引号包裹，适用于 PostgreSQL 标识符（表名、列名）
     */
    private static String quotePgIdent(String name) {
        // A null or empty name is rejected, and each embedded double quote is doubled, e.g. my"col
        // becomes "my""col". Because the name is quoted, "Name" and "name" refer to different
        // objects.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("表名或列名不能为空");
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * 根据数据源ID获取JdbcTemplate
     * @param datasourceId 数据源ID,null则使用默认数据源
     * @return JdbcTemplate
     */
    private JdbcTemplate getJdbcTemplate(Long datasourceId) {
        // A new JdbcTemplate is wrapped around the looked-up DataSource on every call with an id;
        // a null id returns the shared injected template.
        if (datasourceId != null) {
            DataSource ds = dynamicDataSourceService.getDataSource(datasourceId);
            return new JdbcTemplate(ds);
        }
        return jdbcTemplate;
    }

    // ==================== 指定数据源的方法 ====================

    /**
     * 创建表(指定数据源) - 包含 id 和 sync_data_time 两个基础字段
     * @param datasourceId 数据源ID,null则使用默认数据源
     * @param tableName 表名
     * @param columns 列名->列定义
     */
    public void createTableWithDatasource(Long datasourceId, String tableName, Map<String, String> columns) {
        JdbcTemplate jt = getJdbcTemplate(datasourceId);
        String qTable = quotePgIdent(tableName);
        StringBuilder sql = new StringBuilder();
        // For columns {name: " varchar(50)"} the statement becomes CREATE TABLE IF NOT EXISTS "t"
        // ("id" serial8 PRIMARY KEY,"sync_data_time" timestamp,"name" varchar(50)). Each
        // definition is appended right after the quoted name. If the table already exists, nothing
        // changes, even when the columns differ.
        sql.append("CREATE TABLE IF NOT EXISTS ").append(qTable).append(" (");

        // 添加自增主键 id
        sql.append(quotePgIdent("id")).append(" serial8 PRIMARY KEY,");

        // 添加 sync_data_time 字段
        sql.append(quotePgIdent("sync_data_time")).append(" timestamp");

        // 如果有额外的列，添加它们
        if (columns != null && !columns.isEmpty()) {
            sql.append(",");
            int i = 0;
            for (Map.Entry<String, String> entry : columns.entrySet()) {
                sql.append(quotePgIdent(entry.getKey())).append(entry.getValue());
                // A comma is written between entries but not after the last one, and the column
                // order in the table follows the map's iteration order.
                if (i < columns.size() - 1) {
                    sql.append(",");
                }
                i++;
            }
        }
        sql.append(")");

        log.info("创建物理表 [数据源ID:{}]: {}", datasourceId, sql);
        jt.execute(sql.toString());
    }

    /**
     * 创建表(使用默认数据源)
     */
    public void createTable(String tableName, Map<String, String> columns) {
        createTableWithDatasource(null, tableName, columns);
    }

    /**
     * 更新表(指定数据源) - 支持重命名字段
     * @param datasourceId 数据源ID,null则使用默认数据源
     * @param tableName 表名
     * @param delColumns 删除列
     * @param addColumns 添加列
     * @param renameMap 重命名映射 (旧列名 -> 新列名)
     */
    public void updateTableWithDatasource(Long datasourceId, String tableName, List<String> delColumns,
                                          List<String> addColumns, Map<String, String> renameMap) {
        JdbcTemplate jt = getJdbcTemplate(datasourceId);
        String qTable = quotePgIdent(tableName);

        // 删除字段
        if (delColumns != null && !delColumns.isEmpty()) {
            for (String column : delColumns) {
                String sql = "ALTER TABLE " + qTable + " DROP COLUMN IF EXISTS " + quotePgIdent(column);
                log.info("删除列 [数据源ID:{}]: {}", datasourceId, sql);
                jt.execute(sql);
            }
        }

        // 添加字段
        if (addColumns != null && !addColumns.isEmpty()) {
            for (String column : addColumns) {
                String sql = "ALTER TABLE " + qTable + " ADD COLUMN IF NOT EXISTS " + quotePgIdent(column) + " varchar(500)";
                log.info("新增列 [数据源ID:{}]: {}", datasourceId, sql);
                jt.execute(sql);
            }
        }

        // 重命名字段
        if (renameMap != null && !renameMap.isEmpty()) {
            // Renames have no IF EXISTS, so a missing old column throws; the remaining renames are
            // skipped, and statements already executed are not undone by this method.
            for (Map.Entry<String, String> entry : renameMap.entrySet()) {
                String sql = "ALTER TABLE " + qTable + " RENAME COLUMN " +
                        quotePgIdent(entry.getKey()) + " TO " + quotePgIdent(entry.getValue());
                log.info("重命名列 [数据源ID:{}]: {}", datasourceId, sql);
                jt.execute(sql);
            }
        }
    }

    /**
     * 更新表(使用默认数据源)
     */
    public void updateTable(String tableName, List<String> delColumns, List<String> addColumns, Map<String, String> renameMap) {
        updateTableWithDatasource(null, tableName, delColumns, addColumns, renameMap);
    }

    /**
     * 删除物理表 (指定数据源)
     * @param datasourceId 数据源ID,null则使用默认数据源
     * @param tableName 表名
     */
    public void dropTableWithDatasource(Long datasourceId, String tableName) {
        JdbcTemplate jt = getJdbcTemplate(datasourceId);
        String sql = "DROP TABLE IF EXISTS " + quotePgIdent(tableName);
        log.info("删除物理表 [数据源ID:{}]: {}", datasourceId, sql);
        jt.execute(sql);
    }

    /**
     * 删除物理表 (使用默认数据源)
     */
    public void dropTable(String tableName) {
        dropTableWithDatasource(null, tableName);
    }

    /**
     * 更新字段 (指定数据源) - 支持类型转换和重命名字段
     * @param datasourceId 数据源ID,null则使用默认数据源
     * @param tableName 表名
     * @param fieldTypeMap 字段名 -> 新的类型定义 (PostgreSQL语法)
     * @param renameMap 重命名映射 (旧字段名 -> 新字段名)
     */
    public void updateFieldWithDatasource(Long datasourceId, String tableName,
                                         Map<String, String> fieldTypeMap,
                                         Map<String, String> renameMap) {
        JdbcTemplate jt = getJdbcTemplate(datasourceId);
        String qTable = quotePgIdent(tableName);

        // 修改字段类型
        if (fieldTypeMap != null && !fieldTypeMap.isEmpty()) {
            for (Map.Entry<String, String> entry : fieldTypeMap.entrySet()) {
                // A failed type change is only logged, so later type changes and the renames still
                // run. A failed rename, by contrast, propagates its exception.
                String sql = "ALTER TABLE " + qTable + " ALTER COLUMN " +
                        quotePgIdent(entry.getKey()) + " TYPE " + entry.getValue();
                log.info("修改字段类型 [数据源ID:{}]: {}", datasourceId, sql);
                try {
                    jt.execute(sql);
                } catch (Exception e) {
                    log.warn("修改字段类型失败（可能需要USING子句）: {}", sql, e);
                }
            }
        }

        // 重命名字段
        if (renameMap != null && !renameMap.isEmpty()) {
            for (Map.Entry<String, String> entry : renameMap.entrySet()) {
                String sql = "ALTER TABLE " + qTable + " RENAME COLUMN " +
                        quotePgIdent(entry.getKey()) + " TO " + quotePgIdent(entry.getValue());
                log.info("重命名字段 [数据源ID:{}]: {}", datasourceId, sql);
                jt.execute(sql);
            }
        }
    }

    /**
     * 更新字段 (使用默认数据源)
     */
    public void updateField(String tableName, Map<String, String> fieldTypeMap, Map<String, String> renameMap) {
        updateFieldWithDatasource(null, tableName, fieldTypeMap, renameMap);
    }

    /**
     * 校验物理表是否存在 (指定数据源)
     * @param datasourceId 数据源ID,null则使用默认数据源
     * @param tableName 表名
     * @return true-存在,false-不存在
     */
    public boolean checkTableExitsWithDatasource(Long datasourceId, String tableName) {
        JdbcTemplate jt = getJdbcTemplate(datasourceId);
        // pg_tables is matched on the table name only, across all schemas and with exact case, so
        // the result is true if any schema holds a table with that exact name.
        String sql = "SELECT COUNT(*) FROM pg_tables WHERE tablename = ?";
        // The name is bound as a parameter rather than concatenated, so it is compared as a
        // literal value.
        Integer count = jt.queryForObject(sql, Integer.class, tableName);
        return count != null && count > 0;
    }

    /**
     * 校验物理表是否存在 (使用默认数据源)
     */
    public boolean checkTableExits(String tableName) {
        return checkTableExitsWithDatasource(null, tableName);
    }

    /**
     * 列表查询 (指定数据源)
     * @param datasourceId 数据源ID,null则使用默认数据源
     * @param sql SQL语句
     * @return 查询结果列表
     */
    public List<Map<String, Object>> queryListWithDatasource(Long datasourceId, String sql) {
        JdbcTemplate jt = getJdbcTemplate(datasourceId);
        // The SQL runs verbatim, and each row comes back as a map from column label to value.
        return jt.queryForList(sql);
    }

    /**
     * 列表查询 (使用默认数据源)
     */
    public List<Map<String, Object>> queryList(String sql) {
        return queryListWithDatasource(null, sql);
    }

    /**
     * 统计查询
     */
    public Map<String, Object> queryForMap(String sql) {
        // Spring's queryForMap requires exactly one result row; zero or several rows throw an
        // IncorrectResultSizeDataAccessException.
        return jdbcTemplate.queryForMap(sql);
    }

    /**
     * 统计总数
     */
    public int count(String sql) {
        // The query must return a single value; a NULL result is mapped to 0.
        Integer result = jdbcTemplate.queryForObject(sql, Integer.class);
        return result != null ? result : 0;
    }

    /**
     * 执行SQL语句(支持DDL) - 使用默认数据源
     * 用于执行 CREATE TABLE, ALTER TABLE 等语句
     */
    public void executeSql(String sql) {
        // execute returns nothing, so DDL errors surface only as thrown DataAccessExceptions.
        jdbcTemplate.execute(sql);
    }

    /**
     * 通用更新方法 - 使用默认数据源
     */
    public int update(String sql) {
        // The return value is the number of rows affected, as reported by the JDBC driver.
        return jdbcTemplate.update(sql);
    }
}
