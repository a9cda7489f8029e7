/*
 * Unchecked exception for database failures that carries an optional error code, a detail message,
 * the failing SQL and the database type. Static factories set the code ("CONNECTION_ERROR",
 * "QUERY_ERROR" and so on) plus the matching extra field. The is...Error methods compare against
 * the same code strings, and getFullMessage joins the parts into one line. All four fields stay
 * mutable through setters after construction.
 */
package com.weldanex.task.convert.datasource.exception;

/**
 * 数据库操作异常类
 * 用于处理数据库连接、查询等操作中的错误
 */
public class OperateException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    
    /** 错误码 */
    private String errorCode;
    
    /** 错误消息 */
    private String detailMessage;
    
    /** SQL语句（如果有） */
    private String sql;
    
    /** 数据库类型 */
    private String dbType;
    
    public OperateException() {
        super();
    }
    
    public OperateException(String message) {
        super(message);
        // detailMessage starts equal to the message; only the constructors that take a cause
        // append more to it.
        this.detailMessage = message;
    }
    
    public OperateException(String message, Throwable cause) {
        super(message, cause);
        this.detailMessage = message;
        // The cause text is appended to detailMessage only, not to getMessage(). For example,
        // message "open failed" with cause text "refused" gives the detail "open failed: refused",
        // and a cause with a null message gives "open failed: null".
        if (cause != null) {
            this.detailMessage = message + ": " + cause.getMessage();
        }
    }
    
    /**
     * Passing two String arguments selects this overload, and the first one becomes the error
     * code; with a single String, that text would be the message instead.
     */
    public OperateException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.detailMessage = message;
    }
    
    public OperateException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.detailMessage = message;
        if (cause != null) {
            this.detailMessage = message + ": " + cause.getMessage();
        }
    }
    
    /**
     * 创建连接错误异常
     * 
     * @param message 错误消息
     * @param dbType 数据库类型
     * @return OperateException实例
     */
    public static OperateException connectionError(String message, String dbType) {
        // This code literal must match the one checked in isConnectionError, or that check returns
        // false.
        OperateException exception = new OperateException("CONNECTION_ERROR", message);
        exception.setDbType(dbType);
        return exception;
    }
    
    /**
     * 创建认证错误异常
     * 
     * @param message 错误消息
     * @param dbType 数据库类型
     * @return OperateException实例
     */
    public static OperateException authenticationError(String message, String dbType) {
        OperateException exception = new OperateException("AUTHENTICATION_ERROR", message);
        exception.setDbType(dbType);
        return exception;
    }
    
    /**
     * 创建查询错误异常
     * 
     * @param sql SQL语句
     * @param message 错误消息
     * @param cause 原始异常
     * @return OperateException实例
     */
    public static OperateException queryError(String sql, String message, Throwable cause) {
        // Keeps the cause, so detailMessage includes its text, and records the SQL for
        // getFullMessage.
        OperateException exception = new OperateException("QUERY_ERROR", message, cause);
        exception.setSql(sql);
        return exception;
    }
    
    /**
     * 创建Schema相关错误异常
     * 
     * @param message 错误消息
     * @param cause 原始异常
     * @return OperateException实例
     */
    public static OperateException schemaError(String message, Throwable cause) {
        // Sets no dbType or SQL, so getFullMessage shows only the code and the message.
        return new OperateException("SCHEMA_ERROR", message, cause);
    }
    
    /**
     * 创建超时错误异常
     * 
     * @param operation 操作名称
     * @param timeout 超时时间（毫秒）
     * @return OperateException实例
     */
    public static OperateException timeoutError(String operation, long timeout) {
        // The message is the operation name, a fixed text, then the timeout followed by "ms"; no
        // cause, dbType or SQL is set.
        return new OperateException("TIMEOUT_ERROR", 
            operation + " \u9421\u6391\u61cf\u599e\u509e\u654d\u5b80\u51aa\u0422\u95ba\u51ad\u57d6\u599e\u509e\u68bb? " + timeout + "ms");
    }
    
    // Getters and setters
    
    public String getErrorCode() {
        return errorCode;
    }
    
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
    
    public String getDetailMessage() {
        return detailMessage;
    }
    
    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }
    
    public String getSql() {
        return sql;
    }
    
    public void setSql(String sql) {
        this.sql = sql;
    }
    
    public String getDbType() {
        return dbType;
    }
    
    public void setDbType(String dbType) {
        this.dbType = dbType;
    }
    
    /**
     * 是否是连接错误
     * 
     * @return 如果是连接错误返回true
     */
    public boolean isConnectionError() {
        // Calling equals on the literal gives false, instead of throwing, when no code was set.
        return "CONNECTION_ERROR".equals(errorCode);
    }
    
    /**
     * 是否是认证错误
     * 
     * @return 如果是认证错误返回true
     */
    public boolean isAuthenticationError() {
        return "AUTHENTICATION_ERROR".equals(errorCode);
    }
    
    /**
     * 是否是查询错误
     * 
     * @return 如果是查询错误返回true
     */
    public boolean isQueryError() {
        return "QUERY_ERROR".equals(errorCode);
    }
    
    /**
     * 获取完整的错误描述
     * 
     * @return 包含错误码、消息、数据库类型和SQL的完整描述
     */
    public String getFullMessage() {
        // Uses getMessage(), not detailMessage, so the cause text is left out. For example, code
        // "QUERY_ERROR", message "bad query", SQL "SELECT x" and no dbType give "[QUERY_ERROR] bad
        // query (SQL: SELECT x)".
        StringBuilder sb = new StringBuilder();
        if (errorCode != null) {
            sb.append("[").append(errorCode).append("] ");
        }
        sb.append(getMessage());
        if (dbType != null) {
            sb.append(" (\u95ba\u4f7a\u5897\u5b93\u4f79\u60d4\u93be\u60f0\ue766\u95b8? ").append(dbType).append(")");
        }
        if (sql != null) {
            sb.append(" (SQL: ").append(sql).append(")");
        }
        return sb.toString();
    }
}
