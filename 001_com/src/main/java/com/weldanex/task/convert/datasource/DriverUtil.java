/*
 * Turns a database type name into its JDBC driver class name by looking it up in a fixed table
 * after lower-casing it, so "MySQL" and "mysql" give the same driver.
 */
package com.weldanex.task.convert.datasource;

import java.util.Map;

/**
 * JDBC 驱动类名工具类：按数据库类型（不区分大小写）取驱动类名
 */
public final class DriverUtil {

    /**
     * Map.of builds an immutable table, and its keys must stay lower case because getDriver
     * lower-cases the input before the lookup.
     */
    private static final Map<String, String> DRIVERS = Map.of(
            "postgresql", "org.postgresql.Driver",
            "mysql", "com.mysql.cj.jdbc.Driver",
            "oracle", "oracle.jdbc.OracleDriver",
            "sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver",
            "mariadb", "org.mariadb.jdbc.Driver",
            "h2", "org.h2.Driver");

    private DriverUtil() {
    }

    /**
     * 获取驱动类名
     *
     * @param dbType 数据库类型
     * @return 驱动类名，未知类型返回 null
     */
    public static String getDriver(String dbType) {
        // A null type returns null here instead of failing in toLowerCase.
        return dbType == null ? null : DRIVERS.get(dbType.toLowerCase());
    }
}
