/*
 * Turns a stored data-source record or a view object into connection details: credentials, schema
 * settings, a JDBC URL, a driver class and a validation query. Both paths copy fields, then build
 * the URL through one shared builder. The builder checks the URL parts and chooses the format by
 * database type. The view-object path passes no charset, timezone or SSL flag, so it gets each
 * type's defaults.
 */
package com.weldanex.task.convert.util;

import com.weldanex.task.convert.datasource.DriverUtil;
import com.weldanex.task.convert.datasource.ValidationQueryUtil;
import com.weldanex.task.convert.datasource.bean.DataSourceInfo;
import com.weldanex.task.convert.entity.DatasourceEntity;
import com.weldanex.task.convert.vo.DataSourceVO;

/**
 * 数据源连接转换工具类
 * 将DatasourceEntity或DataSourceVO转换为DataSourceInfo
 */
public class DataSourceConvert {

    /**
     * 将DatasourceEntity转换为DataSourceInfo
     *
     * @param entity 数据源实体
     * @return 数据源连接信息
     */
    public static DataSourceInfo convert(DatasourceEntity entity) {
        // The entity must be non-null. Conversion throws IllegalArgumentException for a null or
        // unsupported dbType, or for a disallowed character in host, port or database name.
        DataSourceInfo info = new DataSourceInfo();
        
        // 数据源类型
        info.setDbType(entity.getDbType());
        
        // 连接基本信息
        info.setUsername(entity.getUsername());
        info.setPassword(entity.getPassword());
        info.setSchemaName(entity.getSchemaName());
        info.setPattern(entity.getPattern());
        
        // 超时设置
        info.setConnectionTimeout(entity.getConnectionTimeout());
        info.setReadTimeout(entity.getReadTimeout());
        
        // 构建JDBC URL
        String url = buildJdbcUrl(
            entity.getHost(),
            entity.getDbType(),
            entity.getPort(),
            entity.getSchemaName(),
            entity.getPattern(),
            entity.getCharset(),
            entity.getTimezone(),
            entity.getSslEnabled()
        );
        info.setUrl(url);
        
        // 设置驱动类名
        info.setDriverClassName(DriverUtil.getDriver(entity.getDbType()));
        
        // 设置验证查询语句
        info.setValidationQuery(ValidationQueryUtil.getValidationQuery(entity.getDbType()));
        
        return info;
    }
    
    /**
     * 将DataSourceVO转换为DataSourceInfo
     *
     * @param vo 数据源VO
     * @return 数据源连接信息
     */
    public static DataSourceInfo convert(DataSourceVO vo) {
        DataSourceInfo info = new DataSourceInfo();
        
        // 数据源类型
        info.setDbType(vo.getDbType());
        
        // 连接基本信息
        info.setUsername(vo.getUsername());
        info.setPassword(vo.getPassword());
        info.setSchemaName(vo.getSchemaName());
        info.setPattern(vo.getPattern());
        
        // 构建JDBC URL
        String url = buildJdbcUrl(
            vo.getHost(),
            vo.getDbType(),
            vo.getPort(),
            vo.getSchemaName(),
            vo.getPattern(),
            null,
            null,
            null
        );
        info.setUrl(url);
        
        // 设置驱动类名
        info.setDriverClassName(DriverUtil.getDriver(vo.getDbType()));
        
        // 设置验证查询语句
        info.setValidationQuery(ValidationQueryUtil.getValidationQuery(vo.getDbType()));
        
        return info;
    }
    
    /**
     * 构建JDBC URL
     *
     * @param host       主机地址
     * @param dbType     数据库类型
     * @param port       端口号
     * @param schemaName 数据库名
     * @param pattern    模式/Schema
     * @param charset    字符集
     * @param timezone   时区
     * @param useSSL     是否使用SSL
     * @return JDBC连接URL
     */
    public static String buildJdbcUrl(String host, String dbType, String port, 
                                     String schemaName, String pattern, 
                                     String charset, String timezone, 
                                     Integer useSSL) {
        // Rejecting null first avoids a NullPointerException at the toLowerCase switch.
        if (dbType == null) {
            throw new IllegalArgumentException("数据库类型不能为空");
        }
        // Host, port and database name may not carry extra connection parameters. An H2 database
        // name is a path (e.g. ~/test), so only its host and port are checked.
        checkUrlPart(host);
        checkUrlPart(port);
        if (!"h2".equalsIgnoreCase(dbType)) {
            checkUrlPart(schemaName);
        }
        
        StringBuilder url = new StringBuilder();
        
        // Matching ignores case, so "MySQL" and "mysql" take the same branch.
        switch (dbType.toLowerCase()) {
            case "postgresql":
                // PostgreSQL连接格式: jdbc:postgresql://host:port/database[?params]
                // 未指定数据库名时使用 postgres，未指定模式时使用 public
                String pgDatabase = (schemaName != null && !schemaName.trim().isEmpty())
                        ? schemaName.trim() : "postgres";
                url.append("jdbc:postgresql://").append(host).append(":").append(port)
                   .append("/").append(pgDatabase);
                url.append("?currentSchema=").append(pattern != null && !pattern.trim().isEmpty() ? pattern : "public");
                break;
                
            case "mysql":
                // MySQL连接格式: jdbc:mysql://host:port/database[?params]
                url.append("jdbc:mysql://").append(host).append(":").append(port)
                   .append("/").append(schemaName);
                
                // 添加配置参数或者基础配置
                url.append("?useSSL=").append((useSSL != null && useSSL == 1) ? "true" : "false");
                if (charset != null) {
                    // The charset goes through the same character check and throws if it contains
                    // a separator.
                    url.append("&characterEncoding=").append(checkUrlPart(charset));
                }
                if (timezone != null) {
                    // Plus signs are percent-encoded so they survive query parsing, so GMT+8
                    // becomes GMT%2B8.
                    url.append("&serverTimezone=").append(timezone.replace("+", "%2B"));
                } else {
                    url.append("&serverTimezone=GMT%2B8");
                }
                break;
            
                
            case "oracle":
                // Oracle连接格式: jdbc:oracle:thin:@//host:port/service_name
                url.append("jdbc:oracle:thin:@//").append(host).append(":").append(port)
                   .append("/").append(schemaName);
                break;
                
            case "sqlserver":
                // SQL Server连接格式: jdbc:sqlserver://host:port;databaseName=database
                url.append("jdbc:sqlserver://").append(host).append(":").append(port);
                url.append(";databaseName=").append(schemaName);
                // SQL Server uses semicolon-separated properties. encrypt follows the same rule as
                // MySQL's useSSL.
                url.append(";encrypt=").append((useSSL != null && useSSL == 1) ? "true" : "false");
                break;
                
            case "mariadb":
                // MariaDB连接格式: jdbc:mariadb://host:port/database
                url.append("jdbc:mariadb://").append(host).append(":").append(port)
                   .append("/").append(schemaName);
                // MariaDB gets no parameters, so charset, timezone and the SSL flag are ignored.
                break;
                
            case "h2":
                // H2连接格式: jdbc:h2:tcp://host:port/database
                url.append("jdbc:h2:tcp://").append(host).append(":").append(port).append("/").append(schemaName);
                break;
                
            default:
                // Any other type throws, so only these six types ever yield a URL.
                throw new IllegalArgumentException("不支持的数据库类型: " + dbType);
        }
        
        return url.toString();
    }

    public static String checkUrlPart(String value) {
        // Rejects values containing ?, &, #, /, =, parentheses, a comma, a semicolon or any
        // whitespace. (?s) lets . cross line breaks, so a newline cannot hide text after it. Null
        // passes through, and the value is returned so the check can sit inside an append.
        if (value != null && value.matches("(?s).*[?&#/=(),;\\s].*")) {
            throw new IllegalArgumentException("数据源连接参数包含非法字符");
        }
        return value;
    }
}
