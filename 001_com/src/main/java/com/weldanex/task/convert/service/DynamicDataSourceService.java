/*
 * Keeps one HikariCP pool per datasource ID, built lazily from the row that IDatasourceService
 * returns and cached in a concurrent map. getDataSource and getConnection build a pool on first
 * use. testConnection, refreshDataSource, removeDataSource and closeAllDataSources build, replace
 * or close cached pools. A cached pool keeps the settings it was built with, so callers must
 * refresh or remove it after a datasource row changes.
 */
package com.weldanex.task.convert.service;

import com.weldanex.task.convert.datasource.bean.DataSourceInfo;
import com.weldanex.task.convert.entity.DatasourceEntity;
import com.weldanex.task.convert.util.DataSourceConvert;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 动态数据源服务
 * 功能：从 datasource 表读取数据源配置，自动创建和管理 JDBC 连接池
 */
@Service
public class DynamicDataSourceService {

    private static final Logger logger = LoggerFactory.getLogger(DynamicDataSourceService.class);

    // 数据源连接池缓存
    private final Map<Long, HikariDataSource> dataSourcePool = new ConcurrentHashMap<>();

    // 数据源服务
    private final IDatasourceService datasourceService;

    public DynamicDataSourceService(IDatasourceService datasourceService) {
        this.datasourceService = datasourceService;
    }

    /**
     * 获取数据源连接池（自动创建）
     *
     * @param datasourceId 数据源ID
     * @return 数据源连接池
     */
    public DataSource getDataSource(Long datasourceId) {
        // Lock-free fast path: ConcurrentHashMap reads need no lock, so an existing pool is
        // returned at once.
        HikariDataSource dataSource = dataSourcePool.get(datasourceId);

        if (dataSource == null) {
            // Locking and reading the map again stops two threads that miss the same ID from both
            // building a pool. Every ID shares this one lock, so a slow build also delays first
            // use of other IDs.
            synchronized (this) {
                // 双重检查锁定
                dataSource = dataSourcePool.get(datasourceId);
                if (dataSource == null) {
                    // If createDataSource throws, nothing is cached, so the next call tries the
                    // build again.
                    dataSource = createDataSource(datasourceId);
                    dataSourcePool.put(datasourceId, dataSource);
                }
            }
        }

        return dataSource;
    }

    /**
     * 获取数据库连接
     *
     * @param datasourceId 数据源ID
     * @return 数据库连接
     */
    public Connection getConnection(Long datasourceId) throws SQLException {
        DataSource dataSource = getDataSource(datasourceId);
        return dataSource.getConnection();
    }

    /**
     * 创建数据源连接池
     *
     * @param datasourceId 数据源ID
     * @return HikariDataSource连接池
     */
    public HikariDataSource createDataSource(Long datasourceId) {
        // 查询数据源配置
        DatasourceEntity entity = datasourceService.getById(datasourceId);
        if (entity == null) {
            throw new IllegalArgumentException(
                "数据源不存在: id=" + datasourceId + "，请在数据源管理中配置"
            );
        }

        // 获取数据源名称（用于错误提示）
        String dsName = entity.getName() != null ? entity.getName() : "数据源#" + datasourceId;

        // 使用统一转换服务将数据源实体转换为 DataSourceInfo
        DataSourceInfo info = DataSourceConvert.convert(entity);

        // 记录连接配置（不含密码）
        logger.info("创建数据源连接池: id={}, name={}, url={}, username={}",
            datasourceId, dsName, info.getUrl(), info.getUsername());

        // 创建 Hikari 配置
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(info.getUrl());
        config.setUsername(info.getUsername());
        config.setPassword(info.getPassword());
        config.setDriverClassName(info.getDriverClassName());

        // 设置连接池参数
        config.setMaximumPoolSize(entity.getMaxPoolSize() != null ? entity.getMaxPoolSize() : 10);
        // Null entity values fall back to defaults here and on the line above: 10 maximum
        // connections, 2 minimum idle and a 30000 ms connection timeout.
        config.setMinimumIdle(entity.getMinIdle() != null ? entity.getMinIdle() : 2);
        config.setConnectionTimeout(entity.getConnectionTimeout() != null ? entity.getConnectionTimeout() : 30000);
        config.setIdleTimeout(600000L);  // 空闲超时时间：10分钟
        config.setMaxLifetime(1800000L); // 连接最大生存时间：30分钟
        // The pool name embeds the ID, so ID 7 gives DataSourcePool-7 and pools can be told apart
        // in Hikari's logs.
        config.setPoolName("DataSourcePool-" + datasourceId);

        // 根据数据库类型设置特定参数
        if (entity.getDbType() != null) {
            // Only a dbType of "mysql", in any letter case, turns on driver-side
            // prepared-statement caching; other types get no extra properties.
            if (entity.getDbType().equalsIgnoreCase("mysql")) {
                config.addDataSourceProperty("cachePrepStmts", "true");
                config.addDataSourceProperty("prepStmtCacheSize", "250");
                config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            }
        }

        try {
            // Building a HikariDataSource starts the pool, so a failing initial connection shows
            // up here. It is logged and rethrown as a RuntimeException carrying the name, URL and
            // username but not the password.
            return new HikariDataSource(config);
        } catch (Exception e) {
            // 记录详细的错误信息
            String msg = String.format(
                "数据源\"%s\"(id=%s)连接失败: url=%s, username=%s, 原因: %s",
                dsName, datasourceId, info.getUrl(), info.getUsername(), e.getMessage()
            );
            logger.error(msg, e);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * 测试数据源连接
     *
     * @param datasourceId 数据源ID
     * @return 是否连接成功
     */
    public boolean testConnection(Long datasourceId) {
        try {
            // Reuses a cached pool or builds and caches one. Any exception, including a failed
            // build, is logged and returned as false.
            HikariDataSource dataSource = dataSourcePool.get(datasourceId);
            if (dataSource == null) {
                dataSource = createDataSource(datasourceId);
                dataSourcePool.put(datasourceId, dataSource);
            }

            // 尝试获取连接
            try (Connection conn = dataSource.getConnection()) {
                // isValid waits at most 5 seconds, and try-with-resources hands the borrowed
                // connection back to the pool afterwards.
                return conn.isValid(5); // 5秒超时
            }
        } catch (Exception e) {
            logger.error("数据源连接测试失败: id={}", datasourceId, e);
            return false;
        }
    }

    /**
     * 移除数据源连接池
     *
     * @param datasourceId 数据源ID
     */
    public void removeDataSource(Long datasourceId) {
        HikariDataSource dataSource = dataSourcePool.remove(datasourceId);
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            logger.info("数据源连接池已关闭: id={}", datasourceId);
        }
    }

    /**
     * 刷新数据源连接池
     * 当数据源配置发生变化时，需要重新创建连接池
     *
     * @param datasourceId 数据源ID
     */
    public void refreshDataSource(Long datasourceId) {
        removeDataSource(datasourceId);
        // Removes and then rebuilds from the current row. If the rebuild throws, the ID has no
        // cached pool until the next getDataSource.
        dataSourcePool.put(datasourceId, createDataSource(datasourceId));
        logger.info("数据源连接池已刷新: id={}", datasourceId);
    }

    /**
     * 关闭所有数据源连接池
     */
    public void closeAllDataSources() {
        dataSourcePool.forEach((id, ds) -> {
            if (ds != null && !ds.isClosed()) {
                ds.close();
                logger.info("数据源连接池已关闭: id={}", id);
            }
        });
        // Clearing after closing leaves the map empty, so later calls rebuild pools on demand.
        dataSourcePool.clear();
    }

    /**
     * 获取当前活跃的数据源数量
     */
    public int getActiveDataSourceCount() {
        return dataSourcePool.size();
    }

    /**
     * 获取所有数据源配置
     */
    public Map<Long, HikariDataSource> getAllDataSources() {
        // Returns a copy, so callers cannot add or remove cached entries, but the pools in it are
        // the live shared instances.
        return new ConcurrentHashMap<>(dataSourcePool);
    }
}
