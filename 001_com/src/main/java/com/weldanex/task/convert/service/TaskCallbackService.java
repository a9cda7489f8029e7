package com.weldanex.task.convert.service;

import com.weldanex.task.convert.entity.TaskEntity;

/**
 * Task 回调服务接口
 */
public interface TaskCallbackService {

    /**
     * 执行任务回调
     * @param task 任务实体
     * @return 是否成功
     */
    boolean executeCallback(TaskEntity task);

    /**
     * 手动触发回调
     * @param taskId 任务ID
     * @return 是否成功
     */
    boolean retryCallback(String taskId);

    /**
     * 处理待回调的任务
     */
    void processPendingCallbacks();
}
