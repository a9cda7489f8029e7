/*
 * Holds the task subsystem's tunables, bound from properties under the fastconvert.task prefix.
 * Spring creates it as a component and fills its fields through the setters, for example
 * fastconvert.task.default-max-retry-count with relaxed binding, and other beans read them through
 * the getters. Every field starts with a default that stays in effect when no property is set. No
 * setter checks its argument, so zero, negative or null values are stored as given.
 */
package com.weldanex.task.convert.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 任务调度配置参数
 *
 */
@Component
@ConfigurationProperties(prefix = "fastconvert.task")
public class TaskProperties {

    // ==================== 调度配置 ====================

    /**
     * 是否启用调度
     */
    private boolean enabled = true;

    /**
     * 默认最大重试次数
     */
    private int defaultMaxRetryCount = 3;

    /**
     * 重试间隔（秒）
     */
    private int retryIntervalSeconds = 60;

    /**
     * 执行超时时间（秒）
     */
    private int executeTimeoutSeconds = 300;

    /**
     * 执行线程池大小
     */
    private int executorPoolSize = 10;

    /**
     * 队列容量
     */
    private int queueCapacity = 1000;

    // ==================== 文件管理配置 ====================

    /**
     * 文件存储根路径
     */
    private String fileStoragePath = "/data/task-files";

    /**
     * 文件保留时间（小时）
     */
    private int fileRetentionHours = 24;

    /**
     * 文件清理 cron 表达式
     */
    private String fileCleanupCron = "0 0 2 * * ?";

    /**
     * 单个文件最大大小（MB）
     */
    private int maxFileSizeMb = 100;

    /**
     * 临时文件目录
     */
    private String tempDir = "./temp";

    // ==================== 回调配置 ====================

    /**
     * 是否启用回调
     */
    private boolean callbackEnabled = true;

    /**
     * 回调超时时间（秒）
     */
    private int callbackTimeoutSeconds = 30;

    /**
     * 回调最大重试次数
     */
    private int callbackMaxRetryCount = 3;

    /**
     * 回调重试间隔（秒）
     */
    private int callbackRetryIntervalSeconds = 60;

    // ==================== 日志配置 ====================

    /**
     * 是否启用日志记录
     */
    private boolean logEnabled = true;

    /**
     * 日志保留天数
     */
    private int logRetentionDays = 30;

    /**
     * 日志清理 cron 表达式
     */
    private String logCleanupCron = "0 0 3 * * ?";

    // ==================== 定时扫描配置 ====================

    /**
     * 待执行任务扫描间隔（秒）
     */
    private int scanIntervalSeconds = 10;

    /**
     * 待执行任务扫描批量大小
     */
    private int scanBatchSize = 100;

    /**
     * 重试任务扫描间隔（秒）
     */
    private int retryScanIntervalSeconds = 30;

    /**
     * 回调扫描间隔（秒）
     */
    private int callbackScanIntervalSeconds = 30;

    // ==================== 节点配置 ====================

    /**
     * 节点ID
     */
    private String nodeId = "node-1";

    /**
     * 锁超时时间（秒）
     */
    private int lockTimeoutSeconds = 300;

    // ==================== Getter/Setter ====================

    public boolean isEnabled() {
        // A false value is only stored here; whatever turns scheduling off must read it through
        // this getter.
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getDefaultMaxRetryCount() {
        // Default of 3 is a count of retries, which is separate from the retry interval below.
        return defaultMaxRetryCount;
    }

    public void setDefaultMaxRetryCount(int defaultMaxRetryCount) {
        this.defaultMaxRetryCount = defaultMaxRetryCount;
    }

    public int getRetryIntervalSeconds() {
        // In seconds; the default of 60 means one minute between attempts.
        return retryIntervalSeconds;
    }

    public void setRetryIntervalSeconds(int retryIntervalSeconds) {
        this.retryIntervalSeconds = retryIntervalSeconds;
    }

    public int getExecuteTimeoutSeconds() {
        // In seconds; the default of 300 is five minutes, the same as the lock timeout default.
        return executeTimeoutSeconds;
    }

    public void setExecuteTimeoutSeconds(int executeTimeoutSeconds) {
        this.executeTimeoutSeconds = executeTimeoutSeconds;
    }

    public int getExecutorPoolSize() {
        // The default is 10 threads, which is separate from the queue capacity of 1000 below.
        return executorPoolSize;
    }

    public void setExecutorPoolSize(int executorPoolSize) {
        this.executorPoolSize = executorPoolSize;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public void setQueueCapacity(int queueCapacity) {
        this.queueCapacity = queueCapacity;
    }

    public String getFileStoragePath() {
        // An absolute default path, unlike tempDir, whose "./temp" resolves against the process
        // working directory.
        return fileStoragePath;
    }

    public void setFileStoragePath(String fileStoragePath) {
        this.fileStoragePath = fileStoragePath;
    }

    public int getFileRetentionHours() {
        // In hours; the default of 24 is 86400 seconds.
        return fileRetentionHours;
    }

    public void setFileRetentionHours(int fileRetentionHours) {
        this.fileRetentionHours = fileRetentionHours;
    }

    public String getFileCleanupCron() {
        // Six-field Spring cron (second minute hour day month weekday), so the default fires daily
        // at 02:00:00.
        return fileCleanupCron;
    }

    public void setFileCleanupCron(String fileCleanupCron) {
        this.fileCleanupCron = fileCleanupCron;
    }

    public int getMaxFileSizeMb() {
        // In megabytes; the default of 100 is 104857600 bytes.
        return maxFileSizeMb;
    }

    public void setMaxFileSizeMb(int maxFileSizeMb) {
        this.maxFileSizeMb = maxFileSizeMb;
    }

    public String getTempDir() {
        return tempDir;
    }

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    public boolean isCallbackEnabled() {
        // Default true; the callback timeout and retry settings below sit beside it.
        return callbackEnabled;
    }

    public void setCallbackEnabled(boolean callbackEnabled) {
        this.callbackEnabled = callbackEnabled;
    }

    public int getCallbackTimeoutSeconds() {
        // In seconds; the default is 30.
        return callbackTimeoutSeconds;
    }

    public void setCallbackTimeoutSeconds(int callbackTimeoutSeconds) {
        this.callbackTimeoutSeconds = callbackTimeoutSeconds;
    }

    public int getCallbackMaxRetryCount() {
        // Default of 3 retries, matching the task retry default.
        return callbackMaxRetryCount;
    }

    public void setCallbackMaxRetryCount(int callbackMaxRetryCount) {
        this.callbackMaxRetryCount = callbackMaxRetryCount;
    }

    public int getCallbackRetryIntervalSeconds() {
        // In seconds; the default of 60 matches the task retry interval.
        return callbackRetryIntervalSeconds;
    }

    public void setCallbackRetryIntervalSeconds(int callbackRetryIntervalSeconds) {
        this.callbackRetryIntervalSeconds = callbackRetryIntervalSeconds;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public int getLogRetentionDays() {
        // In days; the default of 30 keeps about a month of logs.
        return logRetentionDays;
    }

    public void setLogRetentionDays(int logRetentionDays) {
        this.logRetentionDays = logRetentionDays;
    }

    public String getLogCleanupCron() {
        // The default fires daily at 03:00:00, one hour after the default file cleanup.
        return logCleanupCron;
    }

    public void setLogCleanupCron(String logCleanupCron) {
        this.logCleanupCron = logCleanupCron;
    }

    public int getScanIntervalSeconds() {
        // In seconds; the default of 10 gives 360 scans per hour.
        return scanIntervalSeconds;
    }

    public void setScanIntervalSeconds(int scanIntervalSeconds) {
        this.scanIntervalSeconds = scanIntervalSeconds;
    }

    public int getScanBatchSize() {
        // Default of 100 tasks per scan.
        return scanBatchSize;
    }

    public void setScanBatchSize(int scanBatchSize) {
        this.scanBatchSize = scanBatchSize;
    }

    public int getRetryScanIntervalSeconds() {
        // In seconds; this default and the callback scan default are both 30.
        return retryScanIntervalSeconds;
    }

    public void setRetryScanIntervalSeconds(int retryScanIntervalSeconds) {
        this.retryScanIntervalSeconds = retryScanIntervalSeconds;
    }

    public int getCallbackScanIntervalSeconds() {
        return callbackScanIntervalSeconds;
    }

    public void setCallbackScanIntervalSeconds(int callbackScanIntervalSeconds) {
        this.callbackScanIntervalSeconds = callbackScanIntervalSeconds;
    }

    public String getNodeId() {
        // Every instance that does not override this shares the default "node-1".
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public int getLockTimeoutSeconds() {
        // In seconds; the default of 300 equals the default execute timeout.
        return lockTimeoutSeconds;
    }

    public void setLockTimeoutSeconds(int lockTimeoutSeconds) {
        // Like every setter here, it stores the bound value without validation.
        this.lockTimeoutSeconds = lockTimeoutSeconds;
    }
}
