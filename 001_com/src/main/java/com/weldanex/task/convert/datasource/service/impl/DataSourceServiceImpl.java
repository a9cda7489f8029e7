/*
 * Reads database structure and data over plain JDBC for MySQL, MariaDB, PostgreSQL, Oracle, SQL
 * Server and H2. Each public method checks its input, opens a new connection through
 * createConnection, runs one or more statements, and closes the connection with try-with-resources
 * before returning, so no connection or row state is kept between calls. getDataSourceSchema is
 * the longest path: it resolves the schema name, builds a table-list query for the database type,
 * then for each table reads its comment, its columns from DatabaseMetaData and its primary keys,
 * and marks the fields that are keys. A SQLException is logged and rethrown as OperateException,
 * except in testDataSource, which returns false instead.
 */
package com.weldanex.task.convert.datasource.service.impl;

import com.weldanex.task.convert.datasource.ValidationQueryUtil;
import com.weldanex.task.convert.datasource.bean.DataSourceInfo;
import com.weldanex.task.convert.datasource.exception.OperateException;
import com.weldanex.task.convert.datasource.schema.Field;
import com.weldanex.task.convert.datasource.schema.Schema;
import com.weldanex.task.convert.datasource.schema.Table;
import com.weldanex.task.convert.datasource.service.IDataSourceService;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据源Service实现
 *
 */
public class DataSourceServiceImpl implements IDataSourceService {

    private static final Logger logger = LoggerFactory.getLogger(DataSourceServiceImpl.class);

    /**
     * 连接获取超时时间（ms）
     */
    private static final int CONNECTION_TIMEOUT = 5000;

    /**
     * SQL执行读取超时时间（ms）
     */
    private static final int READ_TIMEOUT = 30000;

    /**
     * MySQL数据源类型
     */
    private static final String MYSQL = "mysql";

    /**
     * PostgreSQL数据源类型
     */
    private static final String POSTGRESQL = "postgresql";

    /**
     * Oracle数据源类型
     */
    private static final String ORACLE = "oracle";

    /**
     * SQLServer数据源类型
     */
    private static final String SQLSERVER = "sqlserver";

    /**
     * MariaDB数据源类型
     */
    private static final String MARIADB = "mariadb";

    /**
     * H2数据源类型
     */
    private static final String H2 = "h2";

    /**
     * Opens a single connection and uses it for every query. The cost is one list query, then for
     * each table at most one comment query plus one or two metadata lookups for columns and one or
     * two for keys. The returned Schema can be empty when no tables match.
     */
    @Override
    public Schema getDataSourceSchema(DataSourceInfo dataSourceInfo) throws OperateException {
        if (dataSourceInfo == null) {
            throw new OperateException("数据源信息不能为空");
        }

        String dbType = dataSourceInfo.getDbType();
        // isSupported compares in lower case, so "MySQL" or "H2" pass; a null type is rejected by
        // both checks before the switch statements later call toLowerCase.
        if (dbType == null || !isSupported(dbType)) {
            throw new OperateException("不支持的数据库类型: " + dbType);
        }

        // The Schema object takes the configured schemaName, while the tables take the resolved
        // name. For PostgreSQL with schemaName "sales" and pattern "ods", the Schema is named
        // "sales" and each table records "ods".
        Schema schema = new Schema(dataSourceInfo.getSchemaName());
        schema.setDbType(dbType);

        // PostgreSQL：使用 pattern 作为 schema，未配置时使用 public
        String schemaName = resolveSchemaName(dbType, dataSourceInfo);
        // Guards against a type that isSupported accepts but getTableListQuery has no case for;
        // the result is then an empty schema rather than an exception.
        String sql = getTableListQuery(dbType, schemaName);
        if (sql == null) {
            logger.warn("不支持获取表列表的查询，数据库类型: {}", dbType);
            return schema;
        }

        try (Connection conn = createConnection(dataSourceInfo)) {
            // Every list query labels its name column table_name, which is the label getTableNames
            // reads.
            List<String> tableNames = getTableNames(conn, dbType, sql);

            // PostgreSQL：按 schema 查不到表时，打印实例中实际存在的非系统 schema，便于排查
            if (tableNames.isEmpty() && "postgresql".equalsIgnoreCase(dbType)) {
                // Runs on the same open connection; its result goes only into the warning and
                // never into the returned schema.
                List<String> schemas = executeQueryForStringList(conn,
                        "SELECT nspname FROM pg_namespace WHERE nspname NOT LIKE 'pg_%' ORDER BY nspname",
                        "nspname");
                logger.warn("PostgreSQL 表/视图查询结果为空（已按 schema={} 过滤）：db={}, 配置 schemaName={}, pattern={}, 实例中实际存在的非系统 schema={}",
                        schemaName, dataSourceInfo.getSchemaName(), dataSourceInfo.getSchemaName(),
                        dataSourceInfo.getPattern(), schemas);
            }

            // Tables are added in the order the list query returns them. The PostgreSQL query
            // sorts by name; the other queries leave order to the database.
            for (String tableName : tableNames) {
                Table table = new Table(tableName);
                table.setSchemaName(schemaName);

                // Returns null for every type except MySQL, MariaDB and PostgreSQL, so comments
                // stay unset for the others.
                String comment = getTableComment(conn, dbType, tableName, schemaName);
                table.setComment(comment);

                List<Field> fields = getTableFieldsInternal(conn, dbType, tableName, schemaName);
                table.setFields(fields);

                // Marking uses List.contains, which is exact, case-sensitive String equality. A
                // field stays non-key unless its name equals a key column name.
                List<String> primaryKeys = getPrimaryKeys(conn, dbType, tableName, schemaName);
                for (Field field : fields) {
                    if (primaryKeys.contains(field.getName())) {
                        field.setPrimaryKey(true);
                    }
                }

                schema.addTable(table);
            }

            logger.info("成功获取数据源模式信息，表数量: {}", schema.getTableCount());
            // The guard skips formatting the whole name list when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("表/视图名称列表: {}", tableNames);
            }
            return schema;
        } catch (SQLException e) {
            logger.error("获取数据源模式信息失败，数据库类型: {}", dbType, e);
            throw OperateException.schemaError("获取模式信息失败: " + e.getMessage(), e);
        }
    }

    /**
     * tableName and filterCondition go into the statement text exactly as given. For example,
     * "orders" with "status = 1" runs SELECT * FROM orders WHERE status = 1, so a caller may also
     * pass a schema-qualified name.
     */
    @Override
    public List<Map<String, Object>> getDataList(DataSourceInfo dataSourceInfo, String tableName, String filterCondition)
            throws OperateException, SQLException {
        if (dataSourceInfo == null) {
            throw new OperateException("数据源信息不能为空");
        }

        if (tableName == null || tableName.isEmpty()) {
            throw new OperateException("表名不能为空");
        }

        // 构建查询SQL
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT * FROM ").append(tableName);

        // A null or empty filter adds no WHERE, so the whole table is read into memory.
        if (filterCondition != null && !filterCondition.isEmpty()) {
            sqlBuilder.append(" WHERE ").append(filterCondition);
        }

        String sql = sqlBuilder.toString();

        try (Connection conn = createConnection(dataSourceInfo)) {
            List<Map<String, Object>> result = executeQueryForList(conn, sql);

            logger.debug("查询表 {} 返回数据条数: {}", tableName, result.size());
            return result;
        } catch (SQLException e) {
            logger.error("查询表数据失败: {}", tableName, e);
            // The failed SQL text travels with the exception so the caller can see which statement
            // broke.
            throw OperateException.queryError(sql, "查询数据失败: " + e.getMessage(), e);
        }
    }

    /**
     * Reports null input, an unsupported type, or any SQLException from connecting or running the
     * probe as false instead of throwing.
     */
    @Override
    public boolean testDataSource(DataSourceInfo dataSourceInfo) throws OperateException {
        if (dataSourceInfo == null) {
            logger.warn("数据源信息为空，测试连接返回false");
            return false;
        }

        String dbType = dataSourceInfo.getDbType();
        if (dbType == null || !isSupported(dbType)) {
            logger.warn("不支持的数据库类型: {}", dbType);
            return false;
        }

        // 使用 ValidationQueryUtil 获取轻量测试 SQL
        String validationQuery = ValidationQueryUtil.getValidationQuery(dbType);
        // Falls back to a plain SELECT 1 when ValidationQueryUtil gives no query for the type.
        if (validationQuery == null) {
            validationQuery = "SELECT 1";
        }

        try (Connection conn = createConnection(dataSourceInfo);
             PreparedStatement stmt = conn.prepareStatement(validationQuery)) {
            // Uses execute rather than executeQuery, so the probe may be any kind of statement;
            // its result is ignored, and only the absence of an exception counts.
            stmt.execute();
            logger.info("数据源测试连接成功: {}", dbType);
            return true;
        } catch (SQLException e) {
            logger.error("数据源测试连接失败: {}", dbType, e);
            return false;
        }
    }

    /**
     * Each type lists a different kind of object: databases for MySQL/MariaDB and SQL Server,
     * schemas for PostgreSQL, users for Oracle. Any other type, h2 included, takes the default
     * branch.
     */
    @Override
    public List<String> getDataSourceSchemas(DataSourceInfo dataSourceInfo) throws OperateException {
        if (dataSourceInfo == null) {
            throw new OperateException("数据源信息不能为空");
        }

        String dbType = dataSourceInfo.getDbType();

        try (Connection conn = createConnection(dataSourceInfo)) {
            List<String> schemas = new ArrayList<>();

            // 根据不同数据库类型查询Schema列表
            switch (dbType.toLowerCase()) {
                case MYSQL:
                case MARIADB:
                    // MySQL: SHOW DATABASES
                    schemas = executeQueryForStringList(conn, "SHOW DATABASES", "Database");
                    break;

                case POSTGRESQL:
                    // PostgreSQL: SELECT schema_name FROM information_schema.schemata
                    schemas = executeQueryForStringList(conn,
                        "SELECT schema_name FROM information_schema.schemata",
                        "schema_name");
                    break;

                case SQLSERVER:
                    // SQL Server: SELECT name FROM sys.databases WHERE state = 0
                    schemas = executeQueryForStringList(conn, "SELECT name FROM sys.databases WHERE state = 0", "name");
                    break;

                case ORACLE:
                    // Oracle: SELECT username FROM all_users ORDER BY username
                    schemas = executeQueryForStringList(conn, "SELECT username FROM all_users ORDER BY username", "username");
                    break;

                // The list then holds exactly one entry, the configured schemaName, which is added
                // even when it is null.
                default:
                    // 其他数据库，返回当前Schema
                    schemas.add(dataSourceInfo.getSchemaName());
            }

            logger.info("查询数据源Schema列表数量: {}", schemas.size());
            return schemas;
        } catch (SQLException e) {
            logger.error("获取数据源Schema列表失败: {}", dbType, e);
            throw OperateException.schemaError("获取Schema列表失败: " + e.getMessage(), e);
        }
    }

    /**
     * Runs the given SQL unchanged and returns every row as an ordered map keyed by column label.
     */
    @Override
    public List<Map<String, Object>> executeQuery(DataSourceInfo dataSourceInfo, String sql) throws OperateException {
        if (dataSourceInfo == null) {
            throw new OperateException("数据源信息不能为空");
        }

        if (sql == null || sql.isEmpty()) {
            throw new OperateException("SQL语句不能为空");
        }

        try (Connection conn = createConnection(dataSourceInfo)) {
            return executeQueryForList(conn, sql);
        } catch (SQLException e) {
            logger.error("执行SQL查询异常", e);
            throw OperateException.queryError(sql, "查询异常: " + e.getMessage(), e);
        }
    }

    /**
     * New JDBC connections start in auto-commit mode and nothing here changes that, so the change
     * is committed when the statement completes.
     */
    @Override
    public int executeUpdate(DataSourceInfo dataSourceInfo, String sql) throws OperateException {
        if (dataSourceInfo == null) {
            throw new OperateException("数据源信息不能为空");
        }

        if (sql == null || sql.isEmpty()) {
            throw new OperateException("SQL语句不能为空");
        }

        try (Connection conn = createConnection(dataSourceInfo)) {
            int rows = conn.createStatement().executeUpdate(sql);
            logger.debug("执行SQL更新影响行数: {}", rows);
            return rows;
        } catch (SQLException e) {
            logger.error("执行SQL更新异常", e);
            throw OperateException.queryError(sql, "更新异常: " + e.getMessage(), e);
        }
    }

    /**
     * Uses schemaName directly, not resolveSchemaName, so for PostgreSQL the pattern is not
     * applied here. Primary-key flags are not set by this path.
     */
    @Override
    public List<Field> getTableFields(DataSourceInfo dataSourceInfo, String tableName) throws OperateException {
        if (dataSourceInfo == null) {
            throw new OperateException("数据源信息不能为空");
        }

        if (tableName == null || tableName.isEmpty()) {
            throw new OperateException("表名不能为空");
        }

        String dbType = dataSourceInfo.getDbType();

        try (Connection conn = createConnection(dataSourceInfo)) {
            List<Field> fields = getTableFieldsInternal(conn, dbType, tableName, dataSourceInfo.getSchemaName());

            logger.debug("成功获取表字段信息，表名: {}，字段数: {}", tableName, fields.size());
            return fields;
        } catch (SQLException e) {
            logger.error("获取表字段信息失败: {}", tableName, e);
            throw OperateException.schemaError("获取字段信息失败: " + e.getMessage(), e);
        }
    }

    /**
     * 创建数据库连接
     */
    private Connection createConnection(DataSourceInfo dataSourceInfo) throws SQLException {
        // Opens a new connection on every call, and the caller must close it. Properties rejects
        // null values with a NullPointerException, so username and password must both be non-null.
        Properties props = new Properties();
        props.setProperty("user", dataSourceInfo.getUsername());
        props.setProperty("password", dataSourceInfo.getPassword());

        // MySQL/MariaDB 附加连接参数
        String dbType = dataSourceInfo.getDbType();
        // The extra properties apply only to MySQL and MariaDB, matched without regard to case;
        // the other drivers get just user and password.
        if ("mysql".equalsIgnoreCase(dbType) || "mariadb".equalsIgnoreCase(dbType)) {
            props.setProperty("useSSL", "false");
            props.setProperty("serverTimezone", "GMT%2B8");
        }

        // setLoginTimeout 以秒为单位
        DriverManager.setLoginTimeout(CONNECTION_TIMEOUT / 1000);

        // DriverManager picks the driver from the URL. The login timeout set just before is a
        // static DriverManager setting, so 5000 / 1000 = 5 seconds applies to every DriverManager
        // connection in the JVM.
        return DriverManager.getConnection(dataSourceInfo.getUrl(), props);
    }

    /**
     * 执行查询并返回结果列表
     */
    private List<Map<String, Object>> executeQueryForList(Connection conn, String sql) throws SQLException {
        // Rows keep result-set order, and each LinkedHashMap keeps column order. Keys are column
        // labels, so aliases become keys; when two columns share a label, as in SELECT a.id, b.id,
        // the later one overwrites the earlier in that row.
        List<Map<String, Object>> result = new ArrayList<>();

        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {

            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();

            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= columnCount; i++) {
                    String columnName = metaData.getColumnLabel(i);
                    Object value = rs.getObject(i);
                    row.put(columnName, value);
                }
                result.add(row);
            }
        }

        return result;
    }

    /**
     * 执行查询并返回字符串列表
     */
    private List<String> executeQueryForStringList(Connection conn, String sql, String columnName)
            throws SQLException {
        // The column is looked up by label; null values are skipped and the rest are turned into
        // strings with toString, so the list can be shorter than the row count.
        List<String> result = new ArrayList<>();

        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                Object value = rs.getObject(columnName);
                if (value != null) {
                    result.add(value.toString());
                }
            }
        }

        return result;
    }

    /**
     * 根据数据库类型获取表列表查询SQL
     */
    private String getTableListQuery(String dbType, String schemaName) {
        // Each named schema is trimmed and has single quotes doubled before it goes into a string
        // literal. For example, " o'neil " becomes 'o''neil'; a blank name picks the default for
        // that type.
        switch (dbType.toLowerCase()) {
            case MYSQL:
            case MARIADB:
                // A blank schema leaves DATABASE() unquoted, so the server's current database
                // decides which tables are listed.
                String mySchema = (schemaName == null || schemaName.trim().isEmpty())
                        ? "DATABASE()"
                        : schemaName.trim().replace("'", "''");
                return "SELECT TABLE_NAME AS table_name FROM information_schema.TABLES WHERE TABLE_SCHEMA = "
                        + ("DATABASE()".equals(mySchema) ? "DATABASE()" : "'" + mySchema + "'")
                        + " AND TABLE_TYPE IN ('BASE TABLE','VIEW')";

            case POSTGRESQL:
                // PostgreSQL 未指定 schema 时使用 public
                String pgSchema = (schemaName == null || schemaName.trim().isEmpty())
                        ? "public"
                        : schemaName.trim().replace("'", "''");
                // The relkind values cover ordinary tables (r), partitioned tables (p), views (v)
                // and materialized views (m).
                return "SELECT c.relname AS table_name "
                        + "FROM pg_class c "
                        + "JOIN pg_namespace n ON n.oid = c.relnamespace "
                        + "WHERE n.nspname = '" + pgSchema + "' "
                        + "AND c.relkind IN ('r','p','v','m') "
                        + "ORDER BY c.relname";

            case SQLSERVER:
                // A blank schema falls back to dbo, the default SQL Server schema.
                String ssSchema = (schemaName == null || schemaName.trim().isEmpty())
                        ? "dbo"
                        : schemaName.trim().replace("'", "''");
                return "SELECT TABLE_NAME AS table_name FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = '"
                        + ssSchema + "' AND TABLE_TYPE IN ('BASE TABLE','VIEW')";

            // Ignores schemaName: user_tables and user_views hold only objects owned by the
            // connected user, and UNION removes duplicate names.
            case ORACLE:
                return "SELECT table_name FROM user_tables UNION SELECT view_name AS table_name FROM user_views";

            case H2:
                // The name is upper-cased because H2 stores unquoted identifiers in upper case.
                // For example, "public" becomes PUBLIC, which matches how the catalog stores it.
                String h2Schema = (schemaName == null || schemaName.trim().isEmpty())
                        ? "PUBLIC"
                        : schemaName.trim().replace("'", "''").toUpperCase();
                return "SELECT TABLE_NAME AS table_name FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = '"
                        + h2Schema + "' AND TABLE_TYPE IN ('TABLE','VIEW')";

            default:
                return null;
        }
    }

    /**
     * 获取表名列表
     */
    private List<String> getTableNames(Connection conn, String dbType, String sql) throws SQLException {
        // dbType is not used here; every list query exposes the name under the table_name label.
        return executeQueryForStringList(conn, sql, "table_name");
    }

    /**
     * 获取表注释
     */
    private String getTableComment(Connection conn, String dbType, String tableName, String schemaName)
            throws SQLException {
        // Only MySQL/MariaDB and PostgreSQL run a query; the other types return null at the
        // default branch before any SQL is sent.
        String sql = null;

        // 转义单引号，避免拼接SQL时被注入
        String safeTable = tableName != null ? tableName.replace("'", "''") : null;
        String safeSchema = schemaName != null ? schemaName.replace("'", "''") : null;

        switch (dbType.toLowerCase()) {
            case MYSQL:
            case MARIADB:
                sql = "SELECT TABLE_COMMENT FROM information_schema.TABLES WHERE TABLE_SCHEMA = '" + safeSchema
                        + "' AND TABLE_NAME = '" + safeTable + "'";
                break;

            case POSTGRESQL:
                // 使用 pg_catalog.obj_description 查询表注释
                sql = "SELECT pg_catalog.obj_description(c.oid, 'pg_class') AS comment "
                        + "FROM pg_class c "
                        + "JOIN pg_namespace n ON n.oid = c.relnamespace "
                        + "WHERE c.relname = '" + safeTable + "' AND n.nspname = '" + safeSchema + "'";
                break;

            default:
                // 其他数据库不查询表注释
                return null;
        }

        List<Map<String, Object>> result = executeQueryForList(conn, sql);
        if (!result.isEmpty()) {
            // Each query selects one column, so the first value of the first row is the comment.
            // No rows or a NULL comment both give null.
            Object comment = result.get(0).values().iterator().next();
            return comment != null ? comment.toString() : null;
        }

        return null;
    }

    /**
     * 获取表字段信息
     */
    private List<Field> getTableFieldsInternal(Connection conn, String dbType, String tableName, String schemaName)
            throws SQLException {
        // Schema and table names are passed to getColumns as JDBC search patterns, where '_' and
        // '%' act as wildcards. The null catalog and null column pattern mean any catalog and all
        // columns.
        List<Field> fields = new ArrayList<>();

        // 使用 DatabaseMetaData 获取字段信息
        DatabaseMetaData metaData = conn.getMetaData();

        try (ResultSet rs = metaData.getColumns(null, schemaName, tableName, null)) {
            while (rs.next()) {
                Field field = new Field();

                field.setName(rs.getString("COLUMN_NAME"));
                // Stores the java.sql.Types code as text; a VARCHAR column, for example, gives
                // "12".
                field.setType(String.valueOf(rs.getInt("DATA_TYPE")));
                field.setTypeName(rs.getString("TYPE_NAME"));
                // IS_NULLABLE is "YES", "NO" or empty when unknown; only "YES" makes the field
                // nullable.
                field.setNullable("YES".equalsIgnoreCase(rs.getString("IS_NULLABLE")));

                Object defaultValue = rs.getObject("COLUMN_DEF");
                if (defaultValue != null) {
                    field.setDefaultValue(defaultValue.toString());
                }

                String remark = rs.getString("REMARKS");
                if (remark != null && !remark.isEmpty()) {
                    field.setComment(remark);
                }

                fields.add(field);
            }
        }

        // 按 schema 未获取到字段时，不限定 schema 重新获取
        if (fields.isEmpty() && schemaName != null) {
            // A null schema removes the schema filter, so columns are still found when the given
            // schema does not match. If the same table name exists in several schemas, columns
            // from all of them are appended.
            try (ResultSet rs = metaData.getColumns(null, null, tableName, null)) {
                while (rs.next()) {
                    Field field = new Field();
                    field.setName(rs.getString("COLUMN_NAME"));
                    field.setType(String.valueOf(rs.getInt("DATA_TYPE")));
                    field.setTypeName(rs.getString("TYPE_NAME"));
                    field.setNullable("YES".equalsIgnoreCase(rs.getString("IS_NULLABLE")));

                    Object defaultValue = rs.getObject("COLUMN_DEF");
                    if (defaultValue != null) {
                        field.setDefaultValue(defaultValue.toString());
                    }

                    String remark = rs.getString("REMARKS");
                    if (remark != null && !remark.isEmpty()) {
                        field.setComment(remark);
                    }

                    fields.add(field);
                }
            }
        }

        return fields;
    }

    /**
     * 获取主键列表
     */
    private List<String> getPrimaryKeys(Connection conn, String dbType, String tableName, String schemaName)
            throws SQLException {
        // getPrimaryKeys takes exact names rather than patterns; a table with no key gives an
        // empty list, and then no field is marked.
        List<String> primaryKeys = new ArrayList<>();
        DatabaseMetaData metaData = conn.getMetaData();

        try (ResultSet rs = metaData.getPrimaryKeys(null, schemaName, tableName)) {
            while (rs.next()) {
                primaryKeys.add(rs.getString("COLUMN_NAME"));
            }
        }

        // 按 schema 未获取到主键时，不限定 schema 重新获取
        if (primaryKeys.isEmpty() && schemaName != null) {
            // Repeats the lookup without a schema filter, mirroring the column fallback, so keys
            // are found when the schema name does not match.
            try (ResultSet rs = metaData.getPrimaryKeys(null, null, tableName)) {
                while (rs.next()) {
                    primaryKeys.add(rs.getString("COLUMN_NAME"));
                }
            }
        }

        return primaryKeys;
    }

    /**
     * 检查数据库类型是否支持
     */
    private boolean isSupported(String dbType) {
        // Six types pass, compared in lower case. For example, "PostgreSQL" passes while
        // "postgres" fails.
        if (dbType == null) {
            return false;
        }
        String lower = dbType.toLowerCase();
        return MYSQL.equals(lower) || POSTGRESQL.equals(lower) || ORACLE.equals(lower)
                || SQLSERVER.equals(lower) || MARIADB.equals(lower) || H2.equals(lower);
    }

    /**
     * 解析 Schema 名称
     * PostgreSQL 使用 pattern 作为 schema，未配置时使用 public
     */
    private String resolveSchemaName(String dbType, DataSourceInfo info) {
        // For PostgreSQL the trimmed pattern wins and a blank pattern gives "public", so " ods "
        // becomes "ods". Other types return schemaName unchanged, possibly null, and
        // getTableListQuery then applies its own defaults.
        if ("postgresql".equalsIgnoreCase(dbType)) {
            String pattern = info.getPattern();
            return (pattern != null && !pattern.trim().isEmpty()) ? pattern.trim() : "public";
        }
        return info.getSchemaName();
    }
}
