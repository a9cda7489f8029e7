package com.weldanex.task.convert.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.task.convert.dto.task.TaskCreateRequest;
import com.weldanex.task.convert.dto.task.TaskQueryRequest;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.entity.TaskLogEntity;
import com.weldanex.task.convert.enums.TaskStatus;

import java.util.List;
import java.util.Map;

/**
 * Task 服务接口
 */
public interface TaskService {

    /**
     * 创建任务
     * @param request 创建请求
     * @return 任务实体
     */
    TaskEntity createTask(TaskCreateRequest request);

    /**
     * 提交任务
     * @param request 提交请求
     * @return 任务实体
     */
    TaskEntity submitTask(TaskCreateRequest request);

    /**
     * 取消任务
     * @param taskId 任务ID
     * @return 是否成功
     */
    boolean cancelTask(String taskId);

    /**
     * 重试任务
     * @param taskId 任务ID
     * @return 是否成功
     */
    boolean retryTask(String taskId);

    /**
     * 获取任务
     * @param taskId 任务ID
     * @return 任务实体
     */
    TaskEntity getTask(String taskId);

    /**
     * 查询任务列表
     * @param query 查询条件
     * @return 分页结果
     */
    Page<TaskEntity> queryTasks(TaskQueryRequest query);

    /**
     * 获取任务日志
     * @param taskId 任务ID
     * @return 日志列表
     */
    List<TaskLogEntity> getTaskLogs(String taskId);

    /**
     * 获取下载地址
     * @param taskId 任务ID
     * @return 下载地址
     */
    String getDownloadUrl(String taskId);

    /**
     * 处理待处理任务（调度器使用）
     */
    void processPendingTasks();

    /**
     * 处理重试任务（调度器使用）
     */
    void processRetryTasks();

    /**
     * 处理回调任务（调度器使用）
     */
    void processCallbackTasks();

    /**
     * 记录任务日志
     * @param log 日志实体
     */
    void logTask(TaskLogEntity log);

    /**
     * 更新任务状态
     * @param taskId 任务ID
     * @param status 新状态
     * @param errorMessage 错误信息
     */
    void updateTaskStatus(String taskId, TaskStatus status, String errorMessage);

    /**
     * 创建子任务
     * @param request 创建请求
     * @param parentTaskId 父任务ID
     * @return 子任务实体
     */
    TaskEntity createSubTask(TaskCreateRequest request, String parentTaskId);

    /**
     * 提交子任务
     * @param request 提交请求
     * @param parentTaskId 父任务ID
     * @return 子任务实体
     */
    TaskEntity submitSubTask(TaskCreateRequest request, String parentTaskId);

    /**
     * 根据父任务ID查询所有子任务
     * @param parentTaskId 父任务ID
     * @return 子任务列表
     */
    List<TaskEntity> getSubTasks(String parentTaskId);

    /**
     * 分页查询子任务
     * @param parentTaskId 父任务ID
     * @param pageNum 页码
     * @param pageSize 每页数量
     * @return 分页结果
     */
    Page<TaskEntity> querySubTasks(String parentTaskId, int pageNum, int pageSize);

    /**
     * 主动停止监控任务
     * @param monitorTaskId 监控任务ID
     * @return 是否成功
     */
    boolean stopMonitorTask(String monitorTaskId);

    /**
     * 获取监控任务状态
     * @param monitorTaskId 监控任务ID
     * @return 任务状态信息
     */
    String getMonitorTaskStatus(String monitorTaskId);

    /**
     * 检查监控任务是否正在运行
     * @param monitorTaskId 监控任务ID
     * @return 是否运行中
     */
    boolean isMonitorTaskRunning(String monitorTaskId);

    /**
     * 将任务注册到 doc-process 服务
     * @param task 任务实体
     * @param extraInfo 额外信息
     * @return 是否成功
     */
    boolean registerToDocProcess(TaskEntity task, Map<String, Object> extraInfo);
}
