/*
 * Declares scheduled-job management over MyBatis-Plus IService. It covers saving and updating
 * jobs, batch delete, status change, run, pause and resume by ID array, and creating, submitting
 * and listing the task records a job produces.
 */
package com.weldanex.task.convert.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.task.convert.dto.task.TaskCreateRequest;
import com.weldanex.task.convert.entity.ScheduleJobEntity;
import com.weldanex.task.convert.entity.TaskEntity;

import java.util.List;

public interface ScheduleJobService extends IService<ScheduleJobEntity> {

    void saveJob(ScheduleJobEntity job);

    void update(ScheduleJobEntity job);

    void deleteBatch(Long[] ids);

    /**
     * Returns an int for the batch status update, while run, pause and resume return nothing.
     */
    int updateBatch(Long[] ids, int status);

    void run(Long[] ids);

    void pause(Long[] ids);

    void resume(Long[] ids);

    /**
     * 创建定时任务记录（PENDING状态）
     */
    TaskEntity createScheduleTask(Long jobId);

    /**
     * 提交定时任务到doc-process（优先使用此方法）
     */
    TaskEntity submitScheduleTask(Long jobId);

    /**
     * 获取定时任务的执行记录
     */
    List<TaskEntity> getScheduleTaskRecords(Long jobId);

    /**
     * 构建任务请求
     */
    TaskCreateRequest buildTaskRequest(ScheduleJobEntity job);
}
