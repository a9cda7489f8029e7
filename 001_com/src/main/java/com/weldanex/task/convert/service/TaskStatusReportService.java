package com.weldanex.task.convert.service;

import com.weldanex.task.convert.dto.TaskStatusReportDTO;

import java.util.List;

/**
 * Task 任务状态上报服务接口
 * <p>
 * 负责向 med-base 审计服务上报任务状态变更
 * </p>
 */
public interface TaskStatusReportService {
    
    /**
     * 同步上报任务状态
     *
     * @param report 任务状态上报信息
     * @return 是否上报成功
     */
    boolean reportTaskStatus(TaskStatusReportDTO report);
    
    /**
     * 同步上报任务状态（带重试）
     *
     * @param report 任务状态上报信息
     * @param maxRetries 最大重试次数
     * @return 是否上报成功
     */
    boolean reportTaskStatusWithRetry(TaskStatusReportDTO report, int maxRetries);
    
    /**
     * 上报任务状态并返回 businessId
     *
     * @param report 任务状态上报信息
     * @return businessId，如果失败返回null
     */
    Long reportTaskStatusAndGetBusinessId(TaskStatusReportDTO report);
    
    /**
     * 上报任务状态并返回 businessId（带重试）
     *
     * @param report 任务状态上报信息
     * @param maxRetries 最大重试次数
     * @return businessId，如果失败返回null
     */
    Long reportTaskStatusAndGetBusinessIdWithRetry(TaskStatusReportDTO report, int maxRetries);
    
    /**
     * 获取任务对应的 businessId（从缓存中）
     *
     * @param taskId 任务ID
     * @return businessId，如果不存在返回null
     */
    Long getCachedBusinessId(String taskId);
    
    /**
     * 异步上报任务状态
     *
     * @param report 任务状态上报信息
     */
    void reportAsync(TaskStatusReportDTO report);
    
    /**
     * 批量异步上报任务状态
     *
     * @param reports 任务状态上报信息列表
     */
    void reportBatchAsync(List<TaskStatusReportDTO> reports);
    
    /**
     * 获取待上报的数据数量（降级队列大小）
     *
     * @return 队列大小
     */
    int getPendingCount();
    
    /**
     * 获取上次上报的数据（降级时使用）
     *
     * @param taskId 任务ID
     * @return 最近一次上报的数据，如果不存在返回null
     */
    TaskStatusReportDTO getLastReport(String taskId);
    
    /**
     * 关闭服务，释放资源
     */
    void shutdown();
}
