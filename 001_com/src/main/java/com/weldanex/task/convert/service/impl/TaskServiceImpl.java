/*
 * Creates, queues, runs and tracks tasks stored through TaskMapper, along with their sub-tasks,
 * logs and monitor tasks. A new task is inserted as PENDING. Submission registers an after-commit
 * hook that hands the id to executeTaskAsync, and the batch scan methods hand ids there too.
 * executeTask claims the row with a conditional status update, so only one caller runs it, and
 * picks an executor by task type. It then saves either a success (result file, expiry, callback
 * flag) or a failure (a retry schedule or FAILED). registerToDocProcess merges a task's JSON
 * input, its JSON result and caller data, and sends them to the document-processing client.
 */
package com.weldanex.task.convert.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.api.dto.DocumentDTO;
import com.weldanex.api.dto.DocumentResultVO;
import com.weldanex.task.convert.client.DocProcessClient;
import com.weldanex.task.convert.config.TaskProperties;
import com.weldanex.task.convert.dto.task.TaskCreateRequest;
import com.weldanex.task.convert.dto.task.TaskQueryRequest;
import com.weldanex.task.convert.engine.TaskExecutor;
import com.weldanex.task.convert.engine.TaskExecutorRegistry;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.entity.TaskLogEntity;
import com.weldanex.task.convert.enums.TaskStatus;
import com.weldanex.task.convert.enums.TaskType;
import com.weldanex.task.convert.mapper.TaskLogMapper;
import com.weldanex.task.convert.mapper.TaskMapper;
import com.weldanex.task.convert.service.TaskCallbackService;
import com.weldanex.task.convert.service.TaskService;
import com.weldanex.task.convert.service.task.impl.MonitorTaskExecutor;
import com.weldanex.task.convert.util.DocProcessDTOBuilder;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 任务服务实现类
 */
@Service
public class TaskServiceImpl implements TaskService {

    private static final Logger log = LoggerFactory.getLogger(TaskServiceImpl.class);

    @Autowired
    private TaskMapper taskMapper;

    @Autowired
    private TaskLogMapper taskLogMapper;

    @Autowired
    private TaskProperties taskProperties;

    @Autowired
    private TaskExecutorRegistry executorRegistry;

    /**
     * Injected lazily, so Spring puts a proxy here and resolves the real bean on the first call;
     * only processCallbackTasks uses it.
     */
    @Lazy
    @Autowired
    private TaskCallbackService callbackService;

    /**
     * Also resolved lazily; only the three monitor-task methods use it.
     */
    @Lazy
    @Autowired
    private MonitorTaskExecutor monitorTaskExecutor;

    @Autowired
    private DocProcessClient docProcessClient;

    @Autowired
    private DocProcessDTOBuilder docProcessDTOBuilder;

    @Lazy
    @Autowired
    private TaskServiceImpl self;

    /**
     * buildTask sets no status, so PENDING is set here before the insert. The insert and the
     * creation log share one transaction, so an exception from either rolls back both. When
     * submitTask calls this method directly, it joins that transaction.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskEntity createTask(TaskCreateRequest request) {
        // 构建任务实体
        TaskEntity task = buildTask(request);
        task.setStatusEnum(TaskStatus.PENDING);

        // 保存任务
        taskMapper.insert(task);

        // 记录日志
        logTask(TaskLogEntity.callLog(task.getTaskId(), "创建任务", JSONUtil.toJsonStr(request)));

        log.info("创建任务成功: taskId={}, type={}", task.getTaskId(), task.getTaskType());

        return task;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskEntity submitTask(TaskCreateRequest request) {
        // 创建任务
        TaskEntity task = createTask(request);

        // 异步执行任务：事务提交后再提交，异步线程才能锁定这条新任务
        String taskId = task.getTaskId();
        // If the transaction rolls back, afterCommit is never called, so no execution starts for a
        // task that was never saved. taskId is copied into a local so the anonymous class can
        // capture it.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                // Runs on the committing thread, so it goes through the self proxy to hand the
                // work to the async executor instead of blocking the caller.
                self.executeTaskAsync(taskId);
            }
        });

        return task;
    }

    /**
     * Returns false for an unknown id, a final status or PROCESSING. Any other status becomes
     * CANCELLED, which the PENDING or RETRY_WAITING match in executeTask no longer accepts.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean cancelTask(String taskId) {
        TaskEntity task = taskMapper.selectById(taskId);
        if (task == null) {
            return false;
        }

        TaskStatus status = task.getStatusEnum();
        if (status.isFinalState() || status == TaskStatus.PROCESSING) {
            log.warn("任务无法取消: taskId={}, status={}", taskId, status);
            return false;
        }

        // 更新状态
        task.setStatusEnum(TaskStatus.CANCELLED);
        task.setUpdateTime(LocalDateTime.now());
        taskMapper.updateById(task);

        // 记录日志
        logTask(TaskLogEntity.executeLog(taskId, "取消任务", true, "任务已取消", null));

        return true;
    }

    /**
     * The entity's canRetry decides eligibility. A null retryCount counts as 0, so it becomes 1,
     * and a count of 2 becomes 3. The task goes back to PENDING but is not started here; a later
     * executeTaskAsync call must claim it.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean retryTask(String taskId) {
        TaskEntity task = taskMapper.selectById(taskId);
        if (task == null || !task.canRetry()) {
            return false;
        }

        // 重置状态
        task.setStatusEnum(TaskStatus.PENDING);
        task.setRetryCount((task.getRetryCount() != null ? task.getRetryCount() : 0) + 1);
        task.setUpdateTime(LocalDateTime.now());
        taskMapper.updateById(task);

        // 记录日志
        logTask(TaskLogEntity.retryLog(taskId, task.getRetryCount(), "重新入队等待执行"));

        return true;
    }

    @Override
    public TaskEntity getTask(String taskId) {
        return taskMapper.selectById(taskId);
    }

    /**
     * Each filter applies only when non-blank, as an exact match; with no filters every task is
     * paged. Results come newest first by createTime.
     */
    @Override
    public Page<TaskEntity> queryTasks(TaskQueryRequest request) {
        Page<TaskEntity> page = new Page<>(request.getPageNum(), request.getPageSize());

        LambdaQueryWrapper<TaskEntity> wrapper = new LambdaQueryWrapper<>();
        if (StrUtil.isNotBlank(request.getTaskId())) {
            wrapper.eq(TaskEntity::getTaskId, request.getTaskId());
        }
        if (StrUtil.isNotBlank(request.getTaskType())) {
            wrapper.eq(TaskEntity::getTaskType, request.getTaskType());
        }
        if (StrUtil.isNotBlank(request.getStatus())) {
            wrapper.eq(TaskEntity::getStatus, request.getStatus());
        }
        if (StrUtil.isNotBlank(request.getBizId())) {
            wrapper.eq(TaskEntity::getBizId, request.getBizId());
        }
        if (StrUtil.isNotBlank(request.getAppKey())) {
            wrapper.eq(TaskEntity::getAppKey, request.getAppKey());
        }
        wrapper.orderByDesc(TaskEntity::getCreateTime);

        return taskMapper.selectPage(page, wrapper);
    }

    @Override
    public List<TaskLogEntity> getTaskLogs(String taskId) {
        return taskLogMapper.selectByTaskId(taskId);
    }

    /**
     * Returns null when the task is missing or has no result file. Otherwise it returns a relative
     * path built from the id alone, not from the stored file path.
     */
    @Override
    public String getDownloadUrl(String taskId) {
        TaskEntity task = taskMapper.selectById(taskId);
        if (task == null || StrUtil.isBlank(task.getResultFilePath())) {
            return null;
        }
        return "/fastConvert/task/download/" + taskId;
    }

    /**
     * Does nothing while task processing is disabled. Passes scanBatchSize as the batch limit and
     * hands each task to the async executor without waiting. A task handed over twice, here and by
     * its after-commit hook, still runs once, because only one lockTask call changes the row.
     */
    @Override
    public void processPendingTasks() {
        if (!taskProperties.isEnabled()) {
            return;
        }

        // 查询待执行任务
        List<TaskEntity> tasks = taskMapper.selectPendingTasks(taskProperties.getScanBatchSize());

        for (TaskEntity task : tasks) {
            self.executeTaskAsync(task.getTaskId());
        }
    }

    /**
     * Same pattern for retry tasks, with the current time passed to the query. For these rows
     * executeTask sees RETRY_WAITING and claims the task from that status.
     */
    @Override
    public void processRetryTasks() {
        if (!taskProperties.isEnabled()) {
            return;
        }

        // 查询待重试任务
        List<TaskEntity> tasks = taskMapper.selectRetryTasks(LocalDateTime.now(), taskProperties.getScanBatchSize());

        for (TaskEntity task : tasks) {
            self.executeTaskAsync(task.getTaskId());
        }
    }

    /**
     * Needs both the task switch and the callback switch on. Unlike the two scans above, each task
     * goes to callbackService directly, one after another on this thread, not through
     * executeTaskAsync.
     */
    @Override
    public void processCallbackTasks() {
        if (!taskProperties.isEnabled() || !taskProperties.isCallbackEnabled()) {
            return;
        }

        // 查询待回调任务
        List<TaskEntity> tasks = taskMapper.selectPendingCallbackTasks(taskProperties.getScanBatchSize());

        for (TaskEntity task : tasks) {
            callbackService.executeCallback(task);
        }
    }

    /**
     * Inside this method the parameter named log hides the logger field. When logging is disabled
     * the entry is dropped without any error.
     */
    @Override
    public void logTask(TaskLogEntity log) {
        if (taskProperties.isLogEnabled()) {
            taskLogMapper.insert(log);
        }
    }

    /**
     * An unknown id is ignored silently. A null message leaves any earlier error message in place.
     * The row is read, and the whole entity is then written back.
     */
    @Override
    public void updateTaskStatus(String taskId, TaskStatus status, String message) {
        TaskEntity task = taskMapper.selectById(taskId);
        if (task != null) {
            task.setStatusEnum(status);
            task.setUpdateTime(LocalDateTime.now());
            if (message != null) {
                task.setErrorMessage(message);
            }
            taskMapper.updateById(task);
        }
    }

    // ==================== 子任务管理 ====================

    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskEntity createSubTask(TaskCreateRequest request, String parentTaskId) {
        // 设置父任务ID
        request.setParentTaskId(parentTaskId);

        // 复用创建任务逻辑
        return createTask(request);
    }

    /**
     * Sets parentTaskId on the caller's request object, so that object stays changed after the
     * call. submitTask is a direct call that joins this transaction, and its after-commit hook
     * fires when this method's transaction commits.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskEntity submitSubTask(TaskCreateRequest request, String parentTaskId) {
        // 设置父任务ID
        request.setParentTaskId(parentTaskId);

        // 复用提交任务逻辑
        return submitTask(request);
    }

    @Override
    public List<TaskEntity> getSubTasks(String parentTaskId) {
        return taskMapper.selectByParentTaskId(parentTaskId);
    }

    /**
     * pageNum and pageSize go to the page unchanged, with no defaults or bounds.
     */
    @Override
    public Page<TaskEntity> querySubTasks(String parentTaskId, int pageNum, int pageSize) {
        Page<TaskEntity> page = new Page<>(pageNum, pageSize);
        return taskMapper.selectSubTasksPage(page, parentTaskId);
    }

    /**
     * Returns false for an unknown id or for a task whose type code is not the monitor code. The
     * row is set to SUCCESS with a note only when the executor reports that the monitor stopped;
     * otherwise the row is left untouched.
     */
    @Override
    public boolean stopMonitorTask(String taskId) {
        TaskEntity task = taskMapper.selectById(taskId);
        if (task == null) {
            return false;
        }

        // 只能停止监控任务
        if (!TaskType.MONITOR.getCode().equals(task.getTaskType())) {
            return false;
        }

        // 调用监控执行器停止
        boolean stopped = monitorTaskExecutor.stopMonitor(taskId);

        if (stopped) {
            // 更新任务状态
            updateTaskStatus(taskId, TaskStatus.SUCCESS, "监控任务已手动停止");
        }

        return stopped;
    }

    @Override
    public String getMonitorTaskStatus(String taskId) {
        return monitorTaskExecutor.getMonitorStatus(taskId);
    }

    @Override
    public boolean isMonitorTaskRunning(String taskId) {
        return monitorTaskExecutor.isMonitorRunning(taskId);
    }

    /**
     * 异步执行任务
     * @param taskId 任务ID
     */
    @Async
    public void executeTaskAsync(String taskId) {
        // Public so the proxy can intercept the call; the body runs on Spring's async executor
        // only when it is reached through the proxy.
        executeTask(taskId);
    }

    /**
     * 执行任务
     * @param taskId 任务ID
     */
    private void executeTask(String taskId) {
        // 分布式锁定
        TaskEntity current = taskMapper.selectById(taskId);
        // Chooses the status the lock must match: RETRY_WAITING when the row is in it now,
        // otherwise PENDING. A missing row, or one in another status such as PROCESSING, uses
        // PENDING, and the lock then changes nothing. This read is only a hint; the conditional
        // update decides.
        TaskStatus fromStatus = current != null && current.getStatusEnum() == TaskStatus.RETRY_WAITING
                ? TaskStatus.RETRY_WAITING : TaskStatus.PENDING;
        int locked = taskMapper.lockTask(
                taskId,
                fromStatus.getCode(),
                TaskStatus.PROCESSING.getCode(),
                taskProperties.getNodeId(),
                LocalDateTime.now(),
                LocalDateTime.now()
        );

        // lockTask claims the task by switching it from PENDING (or RETRY_WAITING) to PROCESSING and
        // recording this node. A result of 0 means no row was changed: the task had left that status, possibly
        // because another node or thread claimed it first. Only the caller that gets a nonzero
        // count runs the task.
        if (locked == 0) {
            log.debug("任务已被其他节点锁定或执行: taskId={}", taskId);
            return;
        }

        // 查询任务详情
        TaskEntity task = taskMapper.selectById(taskId);
        if (task == null) {
            return;
        }

        // Timing starts after the lock and the re-read, so duration covers the executor lookup and
        // the executor run up to the moment each handler reads the clock.
        long startTime = System.currentTimeMillis();

        try {
            // 获取执行器
            TaskType taskType = task.getTaskTypeEnum();
            // A type with no registered executor is handled as an ordinary failure, so it can be
            // scheduled for retry like any other failure.
            TaskExecutor executor = executorRegistry.getExecutor(taskType);
            if (executor == null) {
                handleTaskFailure(task, "未找到对应的任务类型执行器: " + taskType, startTime);
                return;
            }

            // 执行任务
            TaskExecutor.TaskExecuteResult result = executor.execute(task);

            if (result.isSuccess()) {
                handleTaskSuccess(task, result, startTime);
            } else {
                handleTaskFailure(task, result.getErrorMessage(), startTime);
            }

        } catch (Exception e) {
            // Any exception from the executor or from handleTaskSuccess ends here. Its message,
            // which may be null, becomes the error message, and the failure path saves the same
            // entity again.
            log.error("任务执行异常: taskId={}", taskId, e);
            handleTaskFailure(task, e.getMessage(), startTime);
        }
    }

    /**
     * 处理任务成功
     * @param task 任务实体
     * @param result 执行结果
     * @param startTime 开始时间
     */
    private void handleTaskSuccess(TaskEntity task, TaskExecutor.TaskExecuteResult result, long startTime) {
        // Copies the result fields from the executor result and saves them in one update. File
        // expiry counts from now: with fileRetentionHours 24, the file expires 24 hours after the
        // task completes.
        long duration = System.currentTimeMillis() - startTime;

        // 更新任务状态
        task.setStatusEnum(TaskStatus.SUCCESS);
        task.setResult(result.getResultJson());
        task.setResultFilePath(result.getFilePath());
        task.setResultFileName(result.getFileName());
        task.setResultFileSize(result.getFileSize());
        task.setEndTime(LocalDateTime.now());
        task.setDuration(duration);
        task.setUpdateTime(LocalDateTime.now());

        // 设置文件过期时间
        int retentionHours = taskProperties.getFileRetentionHours();
        task.setFileExpireTime(LocalDateTime.now().plusHours(retentionHours));

        taskMapper.updateById(task);

        // 记录日志
        logTask(TaskLogEntity.executeLog(task.getTaskId(), "任务执行成功", true, null, duration));

        // 标记需要回调（由回调服务处理）
        if (task.needCallback()) {
            // Written in a second update after the success row is saved; the entity's needCallback
            // decides whether a callback is wanted.
            task.setCallbackStatus("pending");
            taskMapper.updateById(task);
        }

        log.info("任务执行成功: taskId={}, duration={}ms", task.getTaskId(), duration);
    }

    /**
     * 处理任务失败
     * @param task 任务实体
     * @param errorMessage 错误信息
     * @param startTime 开始时间
     */
    private void handleTaskFailure(TaskEntity task, String errorMessage, long startTime) {
        // canRetry is checked before retryCount is raised. If it is false, the task ends FAILED
        // with an error log. The single update at the end saves whichever branch ran.
        long duration = System.currentTimeMillis() - startTime;

        // 更新任务状态
        task.setErrorMessage(errorMessage);
        task.setEndTime(LocalDateTime.now());
        task.setDuration(duration);
        task.setUpdateTime(LocalDateTime.now());

        // 检查是否需要重试
        if (task.canRetry()) {
            task.setStatusEnum(TaskStatus.RETRY_WAITING);
            int retryCount = (task.getRetryCount() != null ? task.getRetryCount() : 0) + 1;
            task.setRetryCount(retryCount);

            // 计算下次重试时间（间隔随重试次数线性递增）
            int intervalSeconds = taskProperties.getRetryIntervalSeconds() * retryCount;
            task.setNextRetryTime(LocalDateTime.now().plusSeconds(intervalSeconds));

            // 记录重试日志
            logTask(TaskLogEntity.retryLog(task.getTaskId(), retryCount, errorMessage));
        } else {
            task.setStatusEnum(TaskStatus.FAILED);

            // 记录失败日志
            logTask(TaskLogEntity.errorLog(task.getTaskId(), "任务执行失败", errorMessage, null));
        }

        taskMapper.updateById(task);

        log.warn("任务执行失败: taskId={}, error={}", task.getTaskId(), errorMessage);
    }

    /**
     * 构建任务实体
     * @param request 创建请求
     * @return 任务实体
     */
    private TaskEntity buildTask(TaskCreateRequest request) {
        // Priority defaults to 5, and maxRetryCount defaults to the configured value when absent.
        // inputParams is stored as a JSON string or as null. No id or status is set here;
        // createTask sets the status.
        return TaskEntity.builder()
                .taskType(request.getTaskType())
                .priority(request.getPriority() != null ? request.getPriority() : 5)
                .bizId(request.getBizId())
                .bizType(request.getBizType())
                .inputParams(request.getInputParams() != null ? JSONUtil.toJsonStr(request.getInputParams()) : null)
                .callbackUrl(request.getCallbackUrl())
                .maxRetryCount(request.getMaxRetryCount() != null ? request.getMaxRetryCount() : taskProperties.getDefaultMaxRetryCount())
                .retryCount(0)
                .callbackRetryCount(0)
                .createTime(LocalDateTime.now())
                .updateTime(LocalDateTime.now())
                .remark(request.getRemark())
                .parentTaskId(request.getParentTaskId())
                .directoryId(request.getDirectoryId())
                .build();
    }

    /**
     * 注册任务到med-process文档处理系统
     * <p>流程：
     * 1. 解析inputParams和result中的数据
     * 2. 合并业务层提供的数据与任务基础信息
     * 3. 构建DocumentDTO
     * 4. 调用med-process注册接口
     * </p>
     *
     * @param task 任务实体
     * @param businessData 业务层提供的额外数据
     * @return 是否注册成功
     */
    @Override
    public boolean registerToDocProcess(TaskEntity task, Map<String, Object> businessData) {
        // Never throws: a null task, a null DTO, an empty client result and any exception all give
        // false.
        if (task == null) {
            log.warn("[注册到med-process] 任务实体不能为空");
            return false;
        }

        String taskId = task.getTaskId();
        log.info("[注册到med-process] 开始准备数据: taskId={}", taskId);

        try {
            // 1. 解析inputParams获取参数
            Map<String, Object> inputParams = parseInputParams(task.getInputParams());

            // 2. 从result中提取数据
            Map<String, Object> resultData = parseInputParams(task.getResult());

            // 3. 合并所有数据源（优先级：businessData > resultData > inputParams）
            Map<String, Object> mergedData = new HashMap<>();

            // 3.1 先放入inputParams（原始输入参数）
            if (inputParams != null) {
                // The order of the putAll calls sets priority, because a key found in several
                // sources keeps the value from the last one. For example, a title present in both
                // inputParams and businessData ends up with the businessData value.
                mergedData.putAll(inputParams);
            }

            // 3.2 覆盖resultData（转换结果）
            if (resultData != null) {
                mergedData.putAll(resultData);
            }

            // 3.3 覆盖businessData（业务层提供的数据，优先级最高）
            if (businessData != null) {
                mergedData.putAll(businessData);
            }

            // 3.4 添加任务基础信息
            mergedData.put("taskId", taskId);
            // These keys, like taskId just above and ofdFilePath below, are written after all the
            // merges, so they replace same-named entries even from businessData.
            mergedData.put("taskType", task.getTaskType());
            mergedData.put("bizId", task.getBizId());

            // 3.5 添加文件路径
            mergedData.put("ofdFilePath", task.getResultFilePath());

            // 4. 构建DocumentDTO
            DocumentDTO docProcessDTO = docProcessDTOBuilder.build(task, mergedData);

            if (docProcessDTO == null) {
                log.error("[注册到med-process] 构建DocProcessDTO失败: taskId={}", taskId);
                return false;
            }

            // 5. 调用med-process注册接口
            Optional<DocumentResultVO> result = docProcessClient.collect(docProcessDTO);

            // Only a present result counts as success, and the log entry stores the whole result
            // as JSON.
            if (result.isPresent()) {
                DocumentResultVO collectResult = result.get();
                log.info("[注册到med-process] 注册成功: taskId={}, docId={}", taskId, collectResult.getDocId());

                // 记录日志
                logTask(TaskLogEntity.callLog(taskId, "注册到med-process", JSONUtil.toJsonStr(collectResult)));
                return true;
            } else {
                log.error("[注册到med-process] 调用med-process接口返回空结果: taskId={}", taskId);
                return false;
            }

        } catch (Exception e) {
            log.error("[注册到med-process] 注册失败: taskId={}", taskId, e);
            return false;
        }
    }

    /**
     * 解析JSON格式的参数字符串
     *
     * @param inputParams JSON格式的参数字符串
     * @return 参数Map，为空或解析失败时返回空Map
     */
    private Map<String, Object> parseInputParams(String inputParams) {
        // Used for both the inputParams JSON and the result JSON. Blank text and text that fails
        // to parse both give a new empty map, so callers never get null; a parse failure is only
        // logged together with the raw text.
        if (StrUtil.isBlank(inputParams)) {
            return new HashMap<>();
        }

        try {
            return JSONUtil.toBean(inputParams, Map.class);
        } catch (Exception e) {
            log.warn("[参数解析] 解析输入参数失败: {}", inputParams, e);
            return new HashMap<>();
        }
    }
}
