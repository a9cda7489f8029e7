/*
 * Runs single SQL statements against an external database described by a DatasourceEntity, using
 * plain JDBC without pooling. Each call builds a URL from the entity in buildJdbcUrl and opens its
 * own DriverManager connection. It binds parameters to the "?" placeholders in order and closes
 * the connection, statement and result set through try-with-resources. SQL errors are logged and
 * swallowed, so queryForList returns the rows gathered so far and executeUpdate returns 0.
 */
package com.weldanex.task.util;

import com.weldanex.task.convert.entity.DatasourceEntity;
import com.weldanex.task.convert.util.DataSourceConvert;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("taskJdbcUtil")
public class JdbcUtil {
    private static final Logger log = LoggerFactory.getLogger(JdbcUtil.class);

    /**
     * 查询数据列表（SELECT）
     * {@link PreparedStatement}
     * @param datasource 数据源配置（不能为null）
     * @param sql SQL语句，建议使用?占位符
     * @param params 参数值数组（可选），顺序对应SQL中的?.
     * @return 查询结果列表，可能为空列表，查询失败时同样返回已收集的结果<br>结构
     * [
     * {
     * "列名1": "值1",
     * "列名2": "值2"
     * },
     * {
     * "列名1": "值3",
     * "列名2": "值4"
     * }
     * ]
     */
    public List<Map<String, Object>> queryForList(DatasourceEntity datasource, String sql, Object... params) {
        // Created outside the try, so rows read before an SQLException are still returned.
        List<Map<String, Object>> resultList = new ArrayList<>();
        String url = buildJdbcUrl(datasource);

        // 输出参数日志
        StringBuilder paramLog = new StringBuilder();
        // Builds a log text such as "[0]=abc, [1]=5" for params ("abc", 5); with no parameters the
        // log shows "无" instead.
        if (params != null && params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                if (i > 0) paramLog.append(", ");
                paramLog.append("[").append(i).append("]=").append(params[i]);
            }
        }
        log.info("[JDBC工具] 执行查询: url={}, sql={}, params={}",
                url, sql, paramLog.length() > 0 ? paramLog : "无");

        // A new connection is opened per call and closed when the try ends, so each call pays the
        // full connect cost.
        try (Connection conn = DriverManager.getConnection(url, datasource.getUsername(), datasource.getPassword());
             PreparedStatement ps = conn.prepareStatement(sql)) {

            // 设置查询参数
            if (params != null) {
                // JDBC parameter indexes start at 1, so params[0] binds to the first "?".
                for (int i = 0; i < params.length; i++) {
                    // Null parameters are bound as SQL NULL.
                    if (params[i] != null) {
                        ps.setObject(i + 1, params[i]);
                    } else {
                        ps.setNull(i + 1, Types.NULL);
                    }
                }
            }

            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= columnCount; i++) {
                        // Keys are column labels, so the alias in "SELECT name AS n" yields key
                        // "n". Two columns with the same label overwrite each other in the
                        // HashMap, and the later one wins.
                        String columnName = metaData.getColumnLabel(i);
                        Object value = rs.getObject(i);
                        row.put(columnName, value);
                    }
                    resultList.add(row);
                }
            }

            // 打印结果日志
            log.info("[JDBC工具] 查询完成: resultCount={}", resultList.size());
            // Rows are logged only when there are one to five results, which keeps large result
            // sets out of the log.
            if (resultList.size() == 1) {
                log.info("[JDBC工具] 仅查到1条数据，详情: {}", resultList.get(0));
            } else if (resultList.size() > 0 && resultList.size() <= 5) {
                for (int i = 0; i < resultList.size(); i++) {
                    log.info("[JDBC工具] 结果行[{}]: {}", i, resultList.get(i));
                }
            }

        } catch (SQLException e) {
            log.error("[JDBC工具] 数据库查询失败: url={}, sql={}, params={}", url, sql, paramLog, e);
        }
        return resultList;
    }

    /**
     * 执行写操作（INSERT/UPDATE/DELETE）
     * @param datasource 数据源配置
     * @param sql SQL语句
     * @param params 参数值数组
     * @return 受影响的行数，如果失败返回0
     */
    public int executeUpdate(DatasourceEntity datasource, String sql, Object... params) {
        String url = buildJdbcUrl(datasource);
        // Only the number of parameters is logged, not their values.
        log.info("[JDBC工具] 执行写操作: url={}, sql={}, params={}", url, sql, params != null ? params.length : 0);

        try (Connection conn = DriverManager.getConnection(url, datasource.getUsername(), datasource.getPassword());
             PreparedStatement ps = conn.prepareStatement(sql)) {

            // 设置参数
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    if (params[i] != null) {
                        ps.setObject(i + 1, params[i]);
                    }
                }
            }

            int affected = ps.executeUpdate();
            log.info("[JDBC工具] 写操作完成: affectedRows={}", affected);
            return affected;

        } catch (SQLException e) {
            log.error("[JDBC工具] 数据库写操作失败: url={}, sql={}", url, sql, e);
            // A failure returns 0, the same value as a statement that touched no rows, so callers
            // cannot tell the two apart from the result.
            return 0;
        }
    }

    /**
     * 构建JDBC URL（支持PostgreSQL、MySQL、Oracle、SQL Server、MariaDB等）
     * @param ds 数据源配置
     * @return JDBC连接URL
     */
    private String buildJdbcUrl(DatasourceEntity ds) {
        // A null dbType defaults to PostgreSQL, and lower-casing lets "MySQL" match the "mysql"
        // case.
        String dbType = ds.getDbType() != null ? ds.getDbType().toLowerCase() : "postgresql";
        // Host, port and schema name each pass through DataSourceConvert.checkUrlPart before being
        // formatted into the URL.
        DataSourceConvert.checkUrlPart(ds.getHost());
        DataSourceConvert.checkUrlPart(ds.getPort());
        DataSourceConvert.checkUrlPart(ds.getSchemaName());
        switch (dbType) {
            case "mysql":
                // "%%" in the format string emits a literal "%", so the URL carries
                // serverTimezone=GMT%2B8, the URL-encoded form of GMT+8.
                return String.format("jdbc:mysql://%s:%s/%s?useUnicode=true&characterEncoding=utf8&useSSL=false&serverTimezone=GMT%%2B8",
                        ds.getHost(), ds.getPort(), ds.getSchemaName());
            case "oracle":
                // The schema name fills the service-name slot of the thin driver's
                // //host:port/service form.
                return String.format("jdbc:oracle:thin:@//%s:%s/%s",
                        ds.getHost(), ds.getPort(), ds.getSchemaName());
            case "sqlserver":
                return String.format("jdbc:sqlserver://%s:%s;databaseName=%s;encrypt=false",
                        ds.getHost(), ds.getPort(), ds.getSchemaName());
            case "mariadb":
                return String.format("jdbc:mariadb://%s:%s/%s",
                        ds.getHost(), ds.getPort(), ds.getSchemaName());
            case "postgresql":
            // Any unrecognised type, such as "db2", falls through to a PostgreSQL URL.
            default:
                String pgDatabase = (ds.getSchemaName() != null && !ds.getSchemaName().trim().isEmpty())
                        ? ds.getSchemaName().trim() : "postgres";
                String pgSchema = (ds.getPattern() != null && !ds.getPattern().trim().isEmpty())
                        ? ds.getPattern().trim() : "public";
                return String.format("jdbc:postgresql://%s:%s/%s?currentSchema=%s",
                        ds.getHost(), ds.getPort(), pgDatabase, pgSchema);
        }
    }

}
