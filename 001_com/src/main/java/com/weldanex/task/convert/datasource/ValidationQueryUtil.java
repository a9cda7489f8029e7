/*
 * Maps a database type name to a minimal SQL statement for checking that a connection answers.
 * getValidationQuery is the single lookup. isSupported and getDefaultValidationQuery build on the
 * same constants, and getAllValidationQueries lists the named types with their queries.
 */
package com.weldanex.task.convert.datasource;

/**
 * 验证查询工具类
 * 用于获取不同数据库的验证查询SQL语句
 */
public final class ValidationQueryUtil {
    
    // 各种数据库的验证查询SQL
    private static final String MYSQL_VALIDATION_QUERY = "SELECT 1";
    private static final String POSTGRESQL_VALIDATION_QUERY = "SELECT 1";
    /**
     * Oracle rejects a SELECT without a FROM clause, so it selects from the one-row DUAL table.
     */
    private static final String ORACLE_VALIDATION_QUERY = "SELECT 1 FROM DUAL";
    private static final String SQLSERVER_VALIDATION_QUERY = "SELECT 1";
    /**
     * DB2 likewise needs a FROM clause and uses its one-row SYSIBM.SYSDUMMY1 catalog table.
     */
    private static final String DB2_VALIDATION_QUERY = "SELECT 1 FROM SYSIBM.SYSDUMMY1";
    private static final String H2_VALIDATION_QUERY = "SELECT 1";
    private static final String SQLITE_VALIDATION_QUERY = "SELECT 1";
    private static final String MARIADB_VALIDATION_QUERY = "SELECT 1";
    private static final String DEFAULT_VALIDATION_QUERY = "SELECT 1";
    
    /**
     * 私有构造函数，防止实例化
     */
    private ValidationQueryUtil() {
        // Throwing, rather than only hiding the constructor, also stops instantiation through
        // reflection.
        throw new IllegalStateException("Cannot instantiate utility class");
    }
    
    /**
     * 根据数据库类型获取验证查询SQL
     * 
     * @param dbType 数据库类型（不区分大小写）
     * @return 验证查询SQL语句
     */
    public static String getValidationQuery(String dbType) {
        // Checked first because dbType.toLowerCase() below would throw NullPointerException on
        // null.
        if (dbType == null) {
            return DEFAULT_VALIDATION_QUERY;
        }
        
        // Lower-casing makes the match case-insensitive: "Oracle" and "ORACLE" both give SELECT 1
        // FROM DUAL, while an unlisted name such as "sybase" falls through to the default.
        switch (dbType.toLowerCase()) {
            case "mysql":
                return MYSQL_VALIDATION_QUERY;
            case "postgresql":
                return POSTGRESQL_VALIDATION_QUERY;
            case "oracle":
                return ORACLE_VALIDATION_QUERY;
            case "sqlserver":
                return SQLSERVER_VALIDATION_QUERY;
            case "db2":
                return DB2_VALIDATION_QUERY;
            case "h2":
                return H2_VALIDATION_QUERY;
            case "sqlite":
                return SQLITE_VALIDATION_QUERY;
            case "mariadb":
                return MARIADB_VALIDATION_QUERY;
            default:
                return DEFAULT_VALIDATION_QUERY;
        }
    }
    
    /**
     * 检查给定的数据库类型是否支持验证查询
     * 
     * @param dbType 数据库类型
     * @return 如果支持则返回true，否则返回false
     */
    public static boolean isSupported(String dbType) {
        // Null is reported as unsupported even though getValidationQuery returns the default query
        // for it.
        if (dbType == null) {
            return false;
        }
        
        return getValidationQuery(dbType) != null;
    }
    
    /**
     * 获取所有支持的数据库类型的验证查询
     * 
     * @return 包含所有数据库类型验证查询的二维数组 [数据库类型, 验证查询SQL]
     */
    public static String[][] getAllValidationQueries() {
        // A new array is built on each call, so a caller may change it without affecting later
        // callers; the default query has no row here.
        return new String[][] {
            {"mysql", MYSQL_VALIDATION_QUERY},
            {"postgresql", POSTGRESQL_VALIDATION_QUERY},
            {"oracle", ORACLE_VALIDATION_QUERY},
            {"sqlserver", SQLSERVER_VALIDATION_QUERY},
            {"db2", DB2_VALIDATION_QUERY},
            {"h2", H2_VALIDATION_QUERY},
            {"sqlite", SQLITE_VALIDATION_QUERY},
            {"mariadb", MARIADB_VALIDATION_QUERY}
        };
    }
    
    /**
     * 获取默认验证查询SQL
     * 用于未识别的数据库类型
     * 
     * @return 默认验证查询SQL
     */
    public static String getDefaultValidationQuery() {
        return DEFAULT_VALIDATION_QUERY;
    }
}
