/*
 * Stores collection tasks as rows: a main task plus subtasks linked to it by parentTaskId. It also
 * drives their lifecycle: execution, failure with a timed retry, manual retry, pause, resume,
 * cancel and queries. A subtask writes its CollectContext as JSON into inputParams when it is
 * created, and reconstructContext parses that JSON back so that a retry or resume can run without
 * the original request. Execution is called through the proxied self reference so it runs on a
 * thread pool, and retry and resume submit it only after their own transaction commits. Whenever a
 * subtask finishes, fails or is cancelled, refreshMainTaskProgress recounts every subtask of the
 * parent and rewrites the parent's progress and status.
 */
package com.weldanex.task.service;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.collect.context.CollectResult;
import com.weldanex.task.collect.storage.UrlDownloadStorage;
import com.weldanex.task.collect.strategy.CollectStrategyRegistry;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.entity.TaskLogEntity;
import com.weldanex.task.convert.enums.TaskStatus;
import com.weldanex.task.convert.enums.TaskType;
import com.weldanex.task.convert.mapper.TaskLogMapper;
import com.weldanex.task.convert.mapper.TaskMapper;
import com.weldanex.task.dto.TaskQueryRequest;
import com.weldanex.task.dto.TaskVO;
import com.weldanex.task.enums.CollectMode;
import com.weldanex.task.enums.ProcessType;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.StringUtils;

/**
 * 任务管理服务
 * <p>
 * 统一管理主任务和子任务的注册与执行。
 * 子任务参数写入inputParams，重试或恢复时据此重建CollectContext。
 */
@Service
public class TaskManagementService {

    private static final Logger log = LoggerFactory.getLogger(TaskManagementService.class);

    private final TaskMapper taskMapper;
    private final TaskLogMapper taskLogMapper;
    private final CollectStrategyRegistry strategyRegistry;
    private final UrlDownloadStorage urlDownloadStorage;

    @Autowired
    @Lazy
    private TaskManagementService self;

    public TaskManagementService(final TaskMapper taskMapper, final TaskLogMapper taskLogMapper,
                                  final CollectStrategyRegistry strategyRegistry,
                                  final UrlDownloadStorage urlDownloadStorage) {
        this.taskMapper = taskMapper;
        this.taskLogMapper = taskLogMapper;
        this.strategyRegistry = strategyRegistry;
        this.urlDownloadStorage = urlDownloadStorage;
    }

    // ==================== 任务注册 ====================

    /**
     * 创建主任务
     *
     * @param taskType    任务类型
     * @param collectMode 采集模式
     * @param extraParams 额外参数（directoryId, bizId, bizType, remark等）
     * @return 主任务实体
     */
    @Transactional
    public TaskEntity createMainTask(TaskType taskType, CollectMode collectMode, Map<String, Object> extraParams) {
        // 目录采集模式允许更多重试次数
        int maxRetry = (collectMode == CollectMode.DIRECTORY) ? 10 : 3;
        // Example: collectMode DIRECTORY gives maxRetryCount 10 and every other mode gives 3. A
        // maxRetryCount in extraParams is applied afterwards by applyExtraParams and replaces
        // either value. A main task is built without a parentTaskId, and the pause, resume, cancel
        // and convertToVO branches all use that null to tell a main task from a subtask.
        TaskEntity mainTask = TaskEntity.builder()
                .taskType(taskType.getCode())
                .status(TaskStatus.PENDING.getCode())
                .priority(5)
                .maxRetryCount(maxRetry)
                .retryCount(0)
                .progress(0)
                .createTime(LocalDateTime.now())
                .updateTime(LocalDateTime.now())
                .build();

        // 设置额外参数
        if (extraParams != null) {
            // applyExtraParams casts each value to a fixed type, so a wrong type such as a String
            // under needOcr throws ClassCastException. That happens before the insert and rolls
            // the transaction back.
            applyExtraParams(mainTask, extraParams);
        }

        // The log entry below reads getTaskId() after this insert, so it depends on the insert
        // having filled the generated id into the entity.
        taskMapper.insert(mainTask);

        // 记录日志
        Map<String, Object> logData = new HashMap<>(2);
        logData.put("taskType", taskType.getCode());
        logData.put("collectMode", collectMode.getCode());
        // saveLog catches its own failures, so an error while writing the log never undoes the
        // task row inserted above.
        saveLog(TaskLogEntity.callLog(mainTask.getTaskId(), "创建主任务",
                JSON.toJSONString(logData)));

        log.info("[任务管理] 创建主任务: taskId={}, type={}", mainTask.getTaskId(), taskType.getCode());
        return mainTask;
    }

    /**
     * 创建子任务
     * <p>
     * 将CollectContext的参数信息写入inputParams字段（JSON格式），
     * 使得后续重试时能重新构建CollectContext。
     *
     * @param mainTaskId  主任务ID
     * @param taskType    任务类型
     * @param context     采集上下文
     * @return 子任务实体
     */
    @Transactional
    public TaskEntity createSubTask(String mainTaskId, TaskType taskType, CollectContext context) {
        // 目录采集模式允许更多重试次数
        int maxRetry = 3;
        // Without a context the subtask keeps the default of 3 retries and gets no inputParams.
        // reconstructContext then returns null for it, so retrySubTask and resumeTask change its
        // status but cannot run it again.
        if (context != null) {
            maxRetry = (context.getCollectMode() == CollectMode.DIRECTORY)
                    ? 10 : 3;
        }

        // parentTaskId is the only link to the main task. getSubTasks, getSubTasksByStatus,
        // refreshMainTaskProgress and the main-task branches of pause, resume and cancel all find
        // subtasks through this column.
        TaskEntity subTask = TaskEntity.builder()
                .parentTaskId(mainTaskId)
                .taskType(taskType.getCode())
                .status(TaskStatus.PENDING.getCode())
                .priority(5)
                .maxRetryCount(maxRetry)
                .retryCount(0)
                .progress(0)
                .createTime(LocalDateTime.now())
                .updateTime(LocalDateTime.now())
                .build();

        // 从CollectContext提取数据并写入inputParams
        if (context != null) {
            // These columns duplicate part of the context. reconstructContext reads enableOcr,
            // enableSemantic and enableSign back only from these columns, never from inputParams.
            // It uses the directoryId column only when inputParams has no directoryId key.
            subTask.setDirectoryId(context.getDirectoryId());
            subTask.setNeedOcr(context.getEnableOcr());
            subTask.setNeedSemantic(context.getEnableSemantic());
            subTask.setNeedSign(context.getEnableSign());
            subTask.setRemark(context.getRemark());
            // callbackUrl单独存储到子任务表
            if (context.getCallbackUrl() != null && !context.getCallbackUrl().isBlank()) {
                // The column is set only for a non-blank URL, but inputParams below keeps any
                // non-null callbackUrl, including a blank one. reconstructContext restores
                // callbackUrl from inputParams, not from this column.
                subTask.setCallbackUrl(context.getCallbackUrl());
            }

            // 将采集参数序列化为JSON存入inputParams
            Map<String, Object> contextData = new HashMap<>();
            // collectMode and processType are dereferenced without a null check, so any context
            // passed here must carry both. They are also the two keys reconstructContext needs
            // before it can build anything.
            contextData.put("collectMode", context.getCollectMode().getCode());
            contextData.put("processType", context.getProcessType().getCode());
            // Each key written here must be read back under exactly the same name in
            // reconstructContext, or that field is lost on retry and resume. Only non-null values
            // are written, so a key present from this writer always has a value. After the JSON
            // round trip, numbers may come back as another numeric type, for example a small Long
            // as Integer, which is why reconstructContext converts them through Number.
            if (context.getBusinessLineId() != null) contextData.put("businessLineId", context.getBusinessLineId());
            if (context.getTemplateId() != null) contextData.put("templateId", context.getTemplateId());
            if (context.getOrgId() != null) contextData.put("orgId", context.getOrgId());
            if (context.getSourceFileName() != null) contextData.put("sourceFileName", context.getSourceFileName());
            if (context.getSourceFormat() != null) contextData.put("sourceFormat", context.getSourceFormat());
            // 保存源文件路径，重试时可从磁盘重新读取源文件
            if (context.getSourceFilePath() != null) contextData.put("sourceFilePath", context.getSourceFilePath());
            // 持久化sourceFileBase64，重试时直接恢复
            if (context.getSourceFileBase64() != null) contextData.put("sourceFileBase64", context.getSourceFileBase64());
            if (context.getSourceFileSize() != null) contextData.put("sourceFileSize", context.getSourceFileSize());
            // 上传的模板文件，重试时同样需要
            if (context.getTemplateFileBase64() != null) contextData.put("templateFileBase64", context.getTemplateFileBase64());
            if (context.getTemplateFileName() != null) contextData.put("templateFileName", context.getTemplateFileName());
            // directoryId goes into both the entity column and inputParams. On rebuild, the
            // inputParams copy takes precedence over the column.
            if (context.getDirectoryId() != null) contextData.put("directoryId", context.getDirectoryId());
            // URL采集跟踪字段
            if (context.getSourceTempPath() != null) contextData.put("sourceTempPath", context.getSourceTempPath());
            if (context.getSourceFileUrlOriginal() != null) contextData.put("sourceFileUrlOriginal", context.getSourceFileUrlOriginal());
            if (context.getSourceFileMd5() != null) contextData.put("sourceFileMd5", context.getSourceFileMd5());
            if (context.getCategoryCode() != null) contextData.put("categoryCode", context.getCategoryCode());
            if (context.getCategoryName() != null) contextData.put("categoryName", context.getCategoryName());
            if (context.getBusinessLineCode() != null) contextData.put("businessLineCode", context.getBusinessLineCode());
            if (context.getBusinessLineName() != null) contextData.put("businessLineName", context.getBusinessLineName());
            // 关联报告信息
            if (context.getReportId() != null) contextData.put("reportId", context.getReportId());
            if (context.getReportName() != null) contextData.put("reportName", context.getReportName());
            if (context.getCallbackUrl() != null) contextData.put("callbackUrl", context.getCallbackUrl());
            if (context.getSourcePageCount() != null) contextData.put("sourcePageCount", context.getSourcePageCount());
            if (context.getReportMetadata() != null) contextData.put("reportMetadata", context.getReportMetadata());
            // 定时采集追踪ID
            if (context.getScheduleJobId() != null) contextData.put("scheduleJobId", context.getScheduleJobId());
            // 采集数据集ID
            if (context.getDataSetId() != null) contextData.put("dataSetId", context.getDataSetId());
            // 数据库采集数据源ID
            if (context.getDatasourceId() != null) contextData.put("datasourceId", context.getDatasourceId());
            // 主系统回调参数持久化
            if (context.getBusinessLineType() != null) contextData.put("businessLineType", context.getBusinessLineType());
            // businessData is stored as a nested JSON object. convertToVO reads this same key to
            // show it, and reconstructContext casts it back to a Map, so it must stay an object
            // for both readers to work.
            if (context.getBusinessData() != null) contextData.put("businessData", context.getBusinessData());
            if (context.getFileName() != null) contextData.put("fileName", context.getFileName());
            if (context.getRemark() != null) contextData.put("remark", context.getRemark());

            // ==================== 归档模式与HTML相关字段 ====================
            if (context.getArchiveOnly() != null) contextData.put("archiveOnly", context.getArchiveOnly());
            if (context.getArchiveFileUrl() != null) contextData.put("archiveFileUrl", context.getArchiveFileUrl());
            if (context.getArchiveStorageType() != null) contextData.put("archiveStorageType", context.getArchiveStorageType());
            if (context.getArchiveFileName() != null) contextData.put("archiveFileName", context.getArchiveFileName());
            if (context.getArchiveFileSize() != null) contextData.put("archiveFileSize", context.getArchiveFileSize());
            if (context.getArchiveSm4KeyHex() != null) contextData.put("archiveSm4KeyHex", context.getArchiveSm4KeyHex());
            if (context.getArchiveSm3Hash() != null) contextData.put("archiveSm3Hash", context.getArchiveSm3Hash());
            if (context.getHtmlType() != null) contextData.put("htmlType", context.getHtmlType());
            if (context.getHtmlUri() != null) contextData.put("htmlUri", context.getHtmlUri());
            if (context.getHtmlWidth() != null) contextData.put("htmlWidth", context.getHtmlWidth());
            if (context.getHtmlHeight() != null) contextData.put("htmlHeight", context.getHtmlHeight());

            // The whole map becomes one JSON string. sourceFileBase64 and templateFileBase64 are
            // stored in full, so the column grows with the uploaded file sizes and
            // reconstructContext can restore them without touching the disk.
            subTask.setInputParams(JSON.toJSONString(contextData));
        }

        taskMapper.insert(subTask);

        // 记录日志
        Map<String, Object> logData = new HashMap<>(2);
        logData.put("mainTaskId", mainTaskId);
        logData.put("taskType", taskType.getCode());
        saveLog(TaskLogEntity.callLog(subTask.getTaskId(), "创建子任务",
                JSON.toJSONString(logData)));

        log.info("[任务管理] 创建子任务: subTaskId={}, mainTaskId={}, type={}",
                subTask.getTaskId(), mainTaskId, taskType.getCode());
        return subTask;
    }

    // ==================== 任务执行 ====================

    /**
     * 异步执行子任务
     * <p>
     * 按上下文中的采集模式选择采集策略执行，执行结束后刷新主任务进度。
     *
     * @param subTaskId   子任务ID
     * @param context     采集上下文
     */
    @Async("ofdConvertThreadPool")
    public void executeSubTask(String subTaskId, CollectContext context) {
        // context is dereferenced here before any check, so callers must pass a non-null context
        // with collectMode and processType set.
        log.info("[任务管理] 异步执行子任务开始: subTaskId={}, collectMode={}, processType={}",
                subTaskId, context.getCollectMode().getCode(), context.getProcessType().getCode());

        // The row is read again instead of being taken from the caller. When this is reached
        // through executeSubTaskAfterCommit, the caller's transaction has already committed, so
        // this read sees the status that caller wrote, for example PENDING after a resume.
        TaskEntity subTask = taskMapper.selectById(subTaskId);
        if (subTask == null) {
            log.error("[任务管理] 子任务不存在: subTaskId={}", subTaskId);
            return;
        }

        // 检查子任务状态（可能已被暂停或取消）
        if (subTask.getStatusEnum() == TaskStatus.PAUSED ||
            subTask.getStatusEnum() == TaskStatus.CANCELLED) {
            // A paused or cancelled subtask returns here without running and without refreshing
            // the main task's progress.
            log.info("[任务管理] 子任务已暂停或取消，跳过执行: subTaskId={}, status={}",
                    subTaskId, subTask.getStatusEnum().getCode());
            return;
        }

        // 设置必要参数
        context.setTaskId(subTaskId);
        // taskId and mainTaskId are taken from the stored row, so the strategy always sees ids
        // that match the database even if the caller built the context with other values.
        context.setMainTaskId(subTask.getParentTaskId());

        // 获取采集策略
        CollectMode mode = context.getCollectMode();
        long startTime = System.currentTimeMillis();

        // A returned result, successful or not, is only logged. This method changes the subtask's
        // status only when getStrategy or collect throws, through updateTaskFailed. In both
        // outcomes the parent main task is refreshed after the try block.
        try {
            // 执行采集策略
            CollectResult result = strategyRegistry.getStrategy(mode).collect(context);

            long duration = System.currentTimeMillis() - startTime;

            if (result.isSuccess()) {
                saveLog(TaskLogEntity.executeLog(subTaskId, "子任务执行完成", true,
                        "docId=" + result.getDocId(), duration));
            } else {
                saveLog(TaskLogEntity.executeLog(subTaskId, "子任务执行失败", false,
                        result.getErrorMessage(), duration));
            }
        } catch (Exception e) {
            // Any exception from selecting or running the strategy lands here. updateTaskFailed
            // then either schedules an automatic retry or marks the task FAILED, depending on its
            // retry counters.
            long duration = System.currentTimeMillis() - startTime;
            log.error("[任务管理] 子任务执行异常: subTaskId={}, error={}", subTaskId, e.getMessage(), e);
            saveLog(TaskLogEntity.errorLog(subTaskId, "子任务执行异常", e.getMessage(), getStackTrace(e)));

            // 子任务失败
            updateTaskFailed(subTaskId, e.getMessage());
        }

        // 刷新主任务进度
        refreshMainTaskProgress(subTask.getParentTaskId());

        log.info("[任务管理] 异步执行子任务结束: subTaskId={}", subTaskId);
    }

    /**
     * 更新任务状态
     */
    @Transactional
    public void updateTaskStatus(String taskId, TaskStatus status) {
        // A missing task is ignored silently, with no log and no exception.
        TaskEntity task = taskMapper.selectById(taskId);
        if (task == null) {
            return;
        }

        task.setStatusEnum(status);
        task.setUpdateTime(LocalDateTime.now());

        // startTime is overwritten every time PROCESSING is set, so the duration computed later
        // covers only the most recent run.
        if (status == TaskStatus.PROCESSING) {
            task.setStartTime(LocalDateTime.now());
        }

        // Which statuses count as final is decided by TaskStatus.isFinalState. Example: startTime
        // 10:00:00 and a final status set at 10:00:05 give a duration of 5000 ms. If startTime was
        // never set, the duration stays unchanged.
        if (status.isFinalState()) {
            task.setEndTime(LocalDateTime.now());
            if (task.getStartTime() != null) {
                task.setDuration(Duration.between(task.getStartTime(), task.getEndTime()).toMillis());
            }
        }

        taskMapper.updateById(task);
    }

    /**
     * 更新任务成功
     */
    @Transactional
    public void updateTaskSuccess(String taskId, String ofdFilePath, String resultFilePath,
                                   String resultFileName, Long resultFileSize) {
        // A missing task is ignored silently. Otherwise the row is forced to SUCCESS with progress
        // 100, whatever its previous status was.
        TaskEntity task = taskMapper.selectById(taskId);
        if (task == null) {
            return;
        }

        task.setStatusEnum(TaskStatus.SUCCESS);
        task.setOfdFilePath(ofdFilePath);
        task.setResultFilePath(resultFilePath);
        task.setResultFileName(resultFileName);
        task.setResultFileSize(resultFileSize);
        task.setProgress(100);
        task.setEndTime(LocalDateTime.now());
        task.setUpdateTime(LocalDateTime.now());

        // The duration is computed only when the task had been marked PROCESSING at some point,
        // because that is where startTime is set.
        if (task.getStartTime() != null) {
            task.setDuration(Duration.between(task.getStartTime(), task.getEndTime()).toMillis());
        }

        taskMapper.updateById(task);
    }

    /**
     * 更新任务失败
     */
    @Transactional
    public void updateTaskFailed(String taskId, String errorMessage) {
        // A missing task is ignored silently.
        TaskEntity task = taskMapper.selectById(taskId);
        if (task == null) {
            return;
        }

        // Null counters fall back to 0 used and 3 allowed, matching the default that createSubTask
        // gives when no context is passed.
        int retryCount = task.getRetryCount() != null ? task.getRetryCount() : 0;
        int maxRetry = task.getMaxRetryCount() != null ? task.getMaxRetryCount() : 3;

        // Example with maxRetryCount 3: failures with retryCount 0, 1 and 2 move the task to
        // RETRY_WAITING and raise the count to 1, 2 and 3. The next failure, with retryCount 3, is
        // not less than 3 and ends in FAILED.
        if (retryCount < maxRetry) {
            // 可以重试
            task.setStatusEnum(TaskStatus.RETRY_WAITING);
            task.setRetryCount(retryCount + 1);
            // The interval is looked up with the count from before the increment. So the first
            // failure (retryCount 0) waits 30 seconds, the second 60 and the third 120.
            task.setNextRetryTime(LocalDateTime.now().plusSeconds(calculateRetryInterval(retryCount)));
            log.info("[任务管理] 任务失败，进入重试等待: taskId={}, retryCount={}/{}, nextRetryTime={}",
                    taskId, retryCount + 1, maxRetry, task.getNextRetryTime());
        } else {
            // 最终失败
            task.setStatusEnum(TaskStatus.FAILED);
            log.info("[任务管理] 任务失败，已达最大重试次数: taskId={}, retryCount={}/{}",
                    taskId, retryCount, maxRetry);
        }

        // endTime and duration are set even in the RETRY_WAITING branch, so a waiting task already
        // carries an end time. retrySubTask clears both again when it resets the task.
        task.setErrorMessage(errorMessage);
        task.setEndTime(LocalDateTime.now());
        task.setUpdateTime(LocalDateTime.now());

        if (task.getStartTime() != null) {
            task.setDuration(Duration.between(task.getStartTime(), task.getEndTime()).toMillis());
        }

        taskMapper.updateById(task);
    }

    // ==================== 任务重试 ====================

    /**
     * 重试子任务
     * <p>
     * 从数据库加载任务信息，重新构建CollectContext，然后提交执行。
     * 只要数据库记录存在且inputParams完整，就能继续执行。
     *
     * @param subTaskId 子任务ID
     * @param reason    重试原因
     * @param operator  操作人
     * @return 重试结果
     */
    @Transactional
    public boolean retrySubTask(String subTaskId, String reason, String operator) {
        log.info("[任务管理] 收到子任务重试请求: subTaskId={}, reason={}, operator={}",
                subTaskId, reason, operator);

        // This runs inside a transaction. Every change below, and the deferred execution
        // registered at the end, takes effect only when the outermost transaction commits.
        TaskEntity subTask = taskMapper.selectById(subTaskId);
        if (subTask == null) {
            log.warn("[任务管理] 子任务重试失败，任务不存在: subTaskId={}", subTaskId);
            return false;
        }

        // Eligibility is exactly what TaskEntity.canRetry reports. When it returns false, the row
        // is left untouched and the caller gets false.
        if (!subTask.canRetry()) {
            log.warn("[任务管理] 子任务不可重试: subTaskId={}, status={}, retryCount={}, maxRetryCount={}",
                    subTaskId, subTask.getStatusEnum().getCode(),
                    subTask.getRetryCount(), subTask.getMaxRetryCount());
            return false;
        }

        // 重置子任务状态为PENDING，增加重试次数（RETRY_WAITING已在失败时计数）
        int oldRetryCount = subTask.getRetryCount() != null ? subTask.getRetryCount() : 0;
        // RETRY_WAITING was already counted by updateTaskFailed, so its count is kept. Any other
        // retryable status is counted now. Example: FAILED with retryCount 3 becomes 4, while
        // RETRY_WAITING with retryCount 2 stays 2.
        int newRetryCount = subTask.getStatusEnum() == TaskStatus.RETRY_WAITING ? oldRetryCount : oldRetryCount + 1;
        subTask.setRetryCount(newRetryCount);
        // Resetting to PENDING matters because the later async run skips only PAUSED and CANCELLED
        // tasks. Clearing errorMessage, endTime and duration removes leftovers from the failed
        // attempt.
        subTask.setStatusEnum(TaskStatus.PENDING);
        subTask.setErrorMessage(null);
        subTask.setEndTime(null);
        subTask.setDuration(null);
        subTask.setUpdateTime(LocalDateTime.now());
        taskMapper.updateById(subTask);

        // 记录重试日志
        saveLog(TaskLogEntity.retryLog(subTaskId, newRetryCount, reason != null ? reason : "手动重试"));

        log.info("[任务管理] 子任务重试准备完成: subTaskId={}, retryCount={}/{}, status=PENDING, operator={}",
                subTaskId, newRetryCount, subTask.getMaxRetryCount(), operator);

        // 重新加载上下文并提交执行
        CollectContext context = reconstructContext(subTask);
        // When the context cannot be rebuilt, the row stays PENDING with its new retry count and
        // nothing runs it from here. The method still returns true.
        if (context != null) {
            // 校验源文件暂存是否还在
            if (context.hasSourceTempPath() && !urlDownloadStorage.exists(context.getSourceTempPath())) {
                // The task is given up on here because its temporary source copy no longer exists
                // in storage. The reset to PENDING written above is overwritten with FAILED in the
                // same transaction.
                log.warn("[任务管理] 源文件暂存已过期，无法重试: subTaskId={}, tempKey={}",
                        subTaskId, context.getSourceTempPath());
                // 直接标记失败，错误信息带TEMP:前缀
                subTask.setStatusEnum(TaskStatus.FAILED);
                // The TEMP: prefix is part of the stored error text, so it stays visible to
                // anything that reads errorMessage.
                subTask.setErrorMessage("TEMP:源文件暂存已过期，请重新上传");
                subTask.setEndTime(LocalDateTime.now());
                subTask.setUpdateTime(LocalDateTime.now());
                taskMapper.updateById(subTask);
                // 联动刷新主任务进度
                refreshMainTaskProgress(subTask.getParentTaskId());
                // Returns true even though the task ended FAILED: true here means the request was
                // handled, not that the task was resubmitted.
                return true; // 返回true：调用方已完成操作（虽以FAILED告终）
            }

            log.info("[任务管理] 上下文重建成功，提交异步执行: subTaskId={}, collectMode={}, processType={}",
                    subTaskId, context.getCollectMode().getCode(), context.getProcessType().getCode());
            // Execution is deferred until this transaction commits, so the async thread reads the
            // PENDING row rather than the old failed one.
            executeSubTaskAfterCommit(subTaskId, context);
        } else {
            log.error("[任务管理] 上下文重建失败，子任务重试无法执行: subTaskId={}", subTaskId);
        }

        return true;
    }

    /**
     * 重试主任务
     *
     * @param mainTaskId 主任务ID
     * @param reason     重试原因
     * @param operator   操作人
     * @return 重试结果
     */
    @Transactional
    public boolean retryMainTask(String mainTaskId, String reason, String operator) {
        log.info("[任务管理] 收到主任务重试请求: mainTaskId={}, reason={}, operator={}",
                mainTaskId, reason, operator);

        TaskEntity mainTask = taskMapper.selectById(mainTaskId);
        if (mainTask == null) {
            log.warn("[任务管理] 主任务重试失败，任务不存在: mainTaskId={}", mainTaskId);
            return false;
        }

        // 收集所有需要重试的子任务：FAILED和RETRY_WAITING状态
        List<TaskEntity> failedSubTasks = getSubTasksByStatus(mainTaskId, TaskStatus.FAILED);
        // FAILED subtasks come first, then RETRY_WAITING ones, each group ordered oldest first.
        // That is the order in which they are retried below.
        List<TaskEntity> retryWaitingSubTasks = getSubTasksByStatus(mainTaskId, TaskStatus.RETRY_WAITING);
        List<TaskEntity> needRetryTasks = new ArrayList<>();
        needRetryTasks.addAll(failedSubTasks);
        needRetryTasks.addAll(retryWaitingSubTasks);

        // With nothing to retry, the main task is left as it is and false is returned.
        if (needRetryTasks.isEmpty()) {
            log.info("[任务管理] 主任务没有需要重试的子任务: mainTaskId={}, currentStatus={}",
                    mainTaskId, mainTask.getStatusEnum().getCode());
            return false;
        }

        log.info("[任务管理] 主任务重试: mainTaskId={}, failedCount={}, retryWaitingCount={}, totalRetry={}",
                mainTaskId, failedSubTasks.size(), retryWaitingSubTasks.size(), needRetryTasks.size());

        // 将主任务状态恢复为PROCESSING
        mainTask.setStatusEnum(TaskStatus.PROCESSING);
        // The main task is set to PROCESSING before any subtask is touched. Later refreshes
        // recompute its status from the subtasks.
        mainTask.setUpdateTime(LocalDateTime.now());
        taskMapper.updateById(mainTask);

        // 逐个重试子任务
        for (TaskEntity subTask : needRetryTasks) {
            // retrySubTask is called directly, not through self, so it joins this method's
            // transaction. Every deferred execution therefore starts only after the whole batch
            // commits. Its boolean result is ignored, so subtasks that fail canRetry are skipped
            // quietly.
            retrySubTask(subTask.getTaskId(), reason, operator);
        }

        // 记录主任务重试日志
        saveLog(TaskLogEntity.retryLog(mainTaskId, 0, "主任务触发重试，共" + needRetryTasks.size() + "个任务"));

        log.info("[任务管理] 主任务重试提交完成: mainTaskId={}, retriedSubTaskCount={}",
                mainTaskId, needRetryTasks.size());

        return true;
    }

    // ==================== 任务控制 ====================

    /**
     * 暂停任务
     */
    @Transactional
    public boolean pauseTask(String taskId) {
        // Whether a status may be paused is decided by TaskStatus.canPause. A missing task or a
        // disallowed status returns false with no change.
        TaskEntity task = taskMapper.selectById(taskId);
        if (task == null || !task.getStatusEnum().canPause()) {
            return false;
        }

        // The previous status is kept only so the log message can say which state the task was
        // paused from.
        TaskStatus previousStatus = task.getStatusEnum();
        task.setStatusEnum(TaskStatus.PAUSED);
        task.setUpdateTime(LocalDateTime.now());
        taskMapper.updateById(task);

        saveLog(TaskLogEntity.builder()
                .taskId(taskId)
                .logType("execute")
                .level("info")
                .action("暂停任务")
                .status("success")
                .message("从" + previousStatus.getDescription() + "暂停")
                .createTime(LocalDateTime.now())
                .build());

        // 如果是主任务，暂停所有子任务
        if (task.getParentTaskId() == null) {
            // Only a main task, with no parent, cascades to its subtasks. A subtask is paused
            // alone, and its parent's progress is not refreshed here. The recursion stops after
            // one level because each subtask has a parent.
            List<TaskEntity> subTasks = getSubTasks(taskId);
            for (TaskEntity sub : subTasks) {
                if (sub.getStatusEnum().canPause()) {
                    pauseTask(sub.getTaskId());
                }
            }
        }

        return true;
    }

    /**
     * 恢复任务
     */
    @Transactional
    public boolean resumeTask(String taskId) {
        // Whether a status may be resumed is decided by TaskStatus.canResume.
        TaskEntity task = taskMapper.selectById(taskId);
        if (task == null || !task.getStatusEnum().canResume()) {
            return false;
        }

        // Every resumed task goes back to PENDING, whatever state it was paused from.
        task.setStatusEnum(TaskStatus.PENDING);
        task.setUpdateTime(LocalDateTime.now());
        taskMapper.updateById(task);

        saveLog(TaskLogEntity.builder()
                .taskId(taskId)
                .logType("execute")
                .level("info")
                .action("恢复任务")
                .status("success")
                .message("任务已恢复为待执行状态")
                .createTime(LocalDateTime.now())
                .build());

        // 如果是主任务，恢复所有暂停的子任务
        if (task.getParentTaskId() == null) {
            // Only subtasks that are currently PAUSED are resumed. Each recursive call takes the
            // subtask branch, so each one is rebuilt and scheduled on its own.
            List<TaskEntity> pausedSubTasks = getSubTasksByStatus(taskId, TaskStatus.PAUSED);
            for (TaskEntity sub : pausedSubTasks) {
                // 子任务恢复分支会置PENDING、重建上下文并重新执行（此处不再重复执行）
                resumeTask(sub.getTaskId());
            }
        } else {
            // 子任务恢复：重新执行
            CollectContext context = reconstructContext(task);
            // If the context cannot be rebuilt, the subtask stays PENDING and is not run from
            // here. The method still returns true.
            if (context != null) {
                executeSubTaskAfterCommit(taskId, context);
            }
        }

        return true;
    }

    /**
     * 当前事务提交后经代理异步执行子任务，异步线程读到的是已提交的状态（而非仍为暂停的旧状态）。
     */
    private void executeSubTaskAfterCommit(String subTaskId, CollectContext context) {
        // registerSynchronization works only while transaction synchronization is active, and
        // Spring throws IllegalStateException otherwise. Both callers are @Transactional methods.
        // If the transaction rolls back, afterCommit never fires and the subtask is not run.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                // The call goes through the self proxy so that @Async hands it to the
                // ofdConvertThreadPool instead of running it on the thread that is committing.
                self.executeSubTask(subTaskId, context);
            }
        });
    }

    /**
     * 取消任务
     */
    @Transactional
    public boolean cancelTask(String taskId) {
        // Whether a status may be cancelled is decided by TaskStatus.canCancel. A missing task or
        // a disallowed status returns false.
        TaskEntity task = taskMapper.selectById(taskId);
        if (task == null || !task.getStatusEnum().canCancel()) {
            return false;
        }

        task.setStatusEnum(TaskStatus.CANCELLED);
        task.setEndTime(LocalDateTime.now());
        task.setUpdateTime(LocalDateTime.now());
        taskMapper.updateById(task);

        saveLog(TaskLogEntity.builder()
                .taskId(taskId)
                .logType("execute")
                .level("warn")
                .action("取消任务")
                .status("success")
                .message("任务已取消")
                .createTime(LocalDateTime.now())
                .build());

        // 如果是主任务，取消所有子任务
        if (task.getParentTaskId() == null) {
            // Only a main task, with no parent, cascades to its subtasks, and only those whose
            // status canCancel allows.
            List<TaskEntity> subTasks = getSubTasks(taskId);
            for (TaskEntity sub : subTasks) {
                if (sub.getStatusEnum().canCancel()) {
                    // Each recursive subtask cancel ends by calling refreshMainTaskProgress on the
                    // parent, so the main task's status and progress are recomputed from its
                    // subtasks after every single cancel. The final refresh in the main task's own
                    // call does nothing, because a main task has no parent.
                    cancelTask(sub.getTaskId());
                }
            }
        }

        // 刷新主任务进度（取消可能触发主任务完成状态重新评估）
        refreshMainTaskProgress(task.getParentTaskId());

        return true;
    }

    // ==================== 查询 ====================

    public TaskEntity getById(String taskId) {
        return taskMapper.selectById(taskId);
    }

    public List<TaskEntity> getSubTasks(String mainTaskId) {
        // Oldest first, so callers such as convertToVO list subtasks in creation order.
        LambdaQueryWrapper<TaskEntity> wrapper = new LambdaQueryWrapper<TaskEntity>()
                .eq(TaskEntity::getParentTaskId, mainTaskId)
                .orderByAsc(TaskEntity::getCreateTime);
        return taskMapper.selectList(wrapper);
    }

    public List<TaskEntity> getSubTasksByStatus(String mainTaskId, TaskStatus status) {
        // Matches the status column by its stored code. Ordered oldest first, like getSubTasks.
        LambdaQueryWrapper<TaskEntity> wrapper = new LambdaQueryWrapper<TaskEntity>()
                .eq(TaskEntity::getParentTaskId, mainTaskId)
                .eq(TaskEntity::getStatus, status.getCode())
                .orderByAsc(TaskEntity::getCreateTime);
        return taskMapper.selectList(wrapper);
    }

    public Page<TaskEntity> queryTasks(TaskQueryRequest request) {
        // Missing page number and size default to page 1 with 20 rows.
        Page<TaskEntity> page = new Page<>(
                request.getPageNum() != null ? request.getPageNum() : 1,
                request.getPageSize() != null ? request.getPageSize() : 20
        );

        LambdaQueryWrapper<TaskEntity> wrapper = new LambdaQueryWrapper<>();

        if (StringUtils.hasText(request.getTaskType())) {
            wrapper.eq(TaskEntity::getTaskType, request.getTaskType());
        }
        if (StringUtils.hasText(request.getStatus())) {
            wrapper.eq(TaskEntity::getStatus, request.getStatus());
        }
        if (StringUtils.hasText(request.getParentTaskId())) {
            wrapper.eq(TaskEntity::getParentTaskId, request.getParentTaskId());
        }
        // Filters are combined with AND. Asking for main tasks only together with a parentTaskId
        // therefore matches no rows, because the parent would have to be both equal to the id and
        // null.
        if (Boolean.TRUE.equals(request.getMainTaskOnly())) {
            wrapper.isNull(TaskEntity::getParentTaskId);
        }
        if (request.getCreateTimeStart() != null) {
            wrapper.ge(TaskEntity::getCreateTime, request.getCreateTimeStart());
        }
        if (request.getCreateTimeEnd() != null) {
            wrapper.le(TaskEntity::getCreateTime, request.getCreateTimeEnd());
        }
        if (StringUtils.hasText(request.getKeyword())) {
            // The keyword condition is wrapped in and(...), so its OR over remark and bizId stays
            // grouped. Without the wrapper it would loosen the other filters.
            wrapper.and(w -> w.like(TaskEntity::getRemark, request.getKeyword())
                    .or()
                    .like(TaskEntity::getBizId, request.getKeyword()));
        }
        if (request.getDirectoryId() != null) {
            wrapper.eq(TaskEntity::getDirectoryId, request.getDirectoryId());
        }

        // Newest tasks first.
        wrapper.orderByDesc(TaskEntity::getCreateTime);

        return taskMapper.selectPage(page, wrapper);
    }

    public List<TaskLogEntity> getTaskLogs(String taskId) {
        // Newest log entries first.
        LambdaQueryWrapper<TaskLogEntity> wrapper = new LambdaQueryWrapper<TaskLogEntity>()
                .eq(TaskLogEntity::getTaskId, taskId)
                .orderByDesc(TaskLogEntity::getCreateTime);
        return taskLogMapper.selectList(wrapper);
    }

    public Page<TaskLogEntity> queryTaskLogs(String taskId, Integer pageNum, Integer pageSize) {
        // Same paging defaults as queryTasks: page 1 with 20 rows.
        Page<TaskLogEntity> page = new Page<>(
                pageNum != null ? pageNum : 1,
                pageSize != null ? pageSize : 20
        );

        LambdaQueryWrapper<TaskLogEntity> wrapper = new LambdaQueryWrapper<TaskLogEntity>()
                .eq(TaskLogEntity::getTaskId, taskId)
                .orderByDesc(TaskLogEntity::getCreateTime);

        return taskLogMapper.selectPage(page, wrapper);
    }

    // ==================== 主任务进度刷新 ====================

    /**
     * 刷新主任务进度
     * <p>
     * 根据所有子任务状态汇总计算主任务进度和状态。
     *
     * @param mainTaskId 主任务ID
     */
    @Transactional
    public void refreshMainTaskProgress(String mainTaskId) {
        // A null id comes from calls made on a main task, which has no parent, and needs no
        // refresh.
        if (mainTaskId == null) {
            return;
        }

        TaskEntity mainTask = taskMapper.selectById(mainTaskId);
        if (mainTask == null) {
            return;
        }

        List<TaskEntity> subTasks = getSubTasks(mainTaskId);
        // A main task without subtasks keeps its current progress and status untouched.
        if (subTasks.isEmpty()) {
            return;
        }

        int total = subTasks.size();
        int successCount = 0;
        int failedCount = 0;
        int processingCount = 0;
        int pendingCount = 0;
        int pausedCount = 0;
        int cancelledCount = 0;
        int retryWaitingCount = 0;

        // Every subtask counts toward total, but a status outside these seven cases is counted
        // nowhere else. Such a subtask lowers the percentage and can stop the all-success,
        // all-failed, all-cancelled, all-paused and all-pending checks below from matching.
        for (TaskEntity sub : subTasks) {
            TaskStatus s = sub.getStatusEnum();
            switch (s) {
                case SUCCESS -> successCount++;
                case FAILED -> failedCount++;
                case PROCESSING -> processingCount++;
                case PENDING -> pendingCount++;
                case PAUSED -> pausedCount++;
                case CANCELLED -> cancelledCount++;
                case RETRY_WAITING -> retryWaitingCount++;
                default -> { }
            }
        }

        // 已结束的子任务数（成功 + 失败 + 取消）
        int completedCount = successCount + failedCount + cancelledCount;
        // 进行中的活跃子任务数（处理中 + 等待重试）
        int activeCount = processingCount + retryWaitingCount;

        // 计算进度：已结束子任务占总数的比例
        int progress = total > 0 ? (completedCount * 100 / total) : 0;
        // Progress counts ended subtasks (success, failed or cancelled) out of the total, using
        // integer division. Example: 3 subtasks with 1 SUCCESS, 1 FAILED and 1 PROCESSING give 2 *
        // 100 / 3 = 66.
        mainTask.setProgress(progress);

        // The checks run in this order and the first match wins, so moving one changes the
        // outcome. Example: 2 SUCCESS and 1 FAILED with none active skip every earlier check and
        // reach the partial-success branch, giving SUCCESS. Example: 2 FAILED and 1 CANCELLED with
        // none active match no branch and fall through to PROCESSING.
        TaskStatus newStatus;
        // Example: 1 PROCESSING and 2 PENDING give activeCount 1 and therefore PROCESSING. 1
        // PAUSED and 1 PENDING give activeCount 0 and completedCount 0, so the pending check fails
        // and the partial-pause branch returns PAUSED.
        if (successCount == total) {
            // 全部成功
            newStatus = TaskStatus.SUCCESS;
        } else if (failedCount > 0 && failedCount == total && activeCount == 0 && pendingCount == 0) {
            // 全部失败且无进行中任务
            newStatus = TaskStatus.FAILED;
        } else if (cancelledCount == total) {
            // 全部取消
            newStatus = TaskStatus.CANCELLED;
        } else if (activeCount > 0 || (pendingCount > 0 && completedCount > 0)) {
            // 有正在执行或等待重试的子任务，或部分完成后仍有待执行子任务
            newStatus = TaskStatus.PROCESSING;
        } else if (pausedCount == total) {
            // 全部暂停
            newStatus = TaskStatus.PAUSED;
        } else if (pendingCount == total) {
            // 全部待执行（未开始）
            newStatus = TaskStatus.PENDING;
        } else if (successCount > 0 && (failedCount > 0 || cancelledCount > 0) && activeCount == 0) {
            // 部分成功部分失败，无进行中任务 → 部分成功
            newStatus = TaskStatus.SUCCESS;
        } else if (pausedCount > 0) {
            // 部分暂停
            newStatus = TaskStatus.PAUSED;
        } else {
            // 兜底：无法判定最终状态，保持处理中
            newStatus = TaskStatus.PROCESSING;
        }

        // statusChanged only controls the log message below. The row is written every time, so
        // updateTime and progress change even when the status does not.
        boolean statusChanged = mainTask.getStatusEnum() != newStatus;
        mainTask.setStatusEnum(newStatus);
        mainTask.setUpdateTime(LocalDateTime.now());

        // 如果达到最终状态，设置结束时间
        if (newStatus.isFinalState() && mainTask.getEndTime() == null) {
            // endTime is set only once, the first time a final state is reached. A main task that
            // becomes final again after a retry keeps its earlier endTime and duration.
            mainTask.setEndTime(LocalDateTime.now());
            if (mainTask.getStartTime() != null) {
                mainTask.setDuration(Duration.between(mainTask.getStartTime(), mainTask.getEndTime()).toMillis());
            }
        }

        taskMapper.updateById(mainTask);

        if (statusChanged) {
            log.info("[任务管理] 主任务状态更新: mainTaskId={}, status={}, progress={}%, success={}/{}",
                    mainTaskId, newStatus.getCode(), progress, successCount, total);
        }
    }

    // ==================== 辅助方法 ====================

    /**
     * 转换为VO（带子任务详情）
     */
    public TaskVO convertToVO(TaskEntity entity) {
        // A null entity gives a null view.
        if (entity == null) {
            return null;
        }

        TaskVO vo = new TaskVO();
        // copyProperties copies the properties whose names and types match, and the derived fields
        // below are then set on top.
        BeanUtils.copyProperties(entity, vo);

        // 设置衍生字段
        TaskType type = entity.getTaskTypeEnum();
        TaskStatus status = entity.getStatusEnum();

        vo.setTaskTypeDesc(type.getDescription());
        vo.setStatusDesc(status.getDescription());
        vo.setCanRetry(entity.canRetry());
        vo.setCanPause(status.canPause());
        vo.setCanResume(status.canResume());
        vo.setCanCancel(status.canCancel());
        vo.setIsMainTask(entity.getParentTaskId() == null);

        // 从 inputParams 解析业务数据回显
        if (entity.getInputParams() != null && !entity.getInputParams().isEmpty()) {
            try {
                // Any parse failure or a businessData value that is not a JSON object is caught
                // and logged at debug level. The view is still returned, just without
                // businessData.
                Map<String, Object> params = JSON.parseObject(entity.getInputParams());
                if (params != null && params.containsKey("businessData")) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> bizData = (Map<String, Object>) params.get("businessData");
                    vo.setBusinessData(bizData);
                }
            } catch (Exception e) {
                log.debug("[任务管理] 解析inputParams失败: taskId={}", entity.getTaskId());
            }
        }

        // 主任务带子任务详情
        if (entity.getParentTaskId() == null) {
            // Subtask details are loaded only for a main task. Each subtask's own conversion skips
            // this block because it has a parent, so one query per main task fetches all its
            // subtasks.
            List<TaskEntity> subTasks = getSubTasks(entity.getTaskId());
            vo.setSubTaskCount(subTasks.size());
            // Only SUCCESS and FAILED are counted here. Other statuses appear only in
            // subTaskCount.
            vo.setSubTaskSuccessCount((int) subTasks.stream()
                    .filter(s -> s.getStatusEnum() == TaskStatus.SUCCESS).count());
            vo.setSubTaskFailedCount((int) subTasks.stream()
                    .filter(s -> s.getStatusEnum() == TaskStatus.FAILED).count());

            List<TaskVO> subVOs = subTasks.stream()
                    .map(this::convertToVO)
                    .collect(Collectors.toList());
            vo.setSubTasks(subVOs);
        }

        return vo;
    }

    /**
     * 从数据库重建CollectContext
     * <p>
     * 通过数据库记录重新创建采集上下文，继续执行任务。
     * 从子任务的inputParams（JSON格式）及needOcr/needSemantic/needSign字段重建上下文。
     *
     * @param subTask 子任务实体
     * @return 重建的CollectContext，解析失败时返回null
     */
    @SuppressWarnings("unchecked")
    public CollectContext reconstructContext(TaskEntity subTask) {
        // Tasks created without a context have no inputParams, so they cannot be rebuilt, and null
        // is returned.
        if (subTask.getInputParams() == null || subTask.getInputParams().isEmpty()) {
            log.warn("[任务管理] 子任务无inputParams，无法重建上下文: subTaskId={}", subTask.getTaskId());
            return null;
        }

        try {
            // Any failure from here on, such as malformed JSON, a value of an unexpected type, or
            // an exception from fromCode, is caught at the end and turned into a null return.
            Map<String, Object> params = JSON.parseObject(subTask.getInputParams());

            // 从 inputParams 读取采集模式与处理类型
            String collectModeStr = (String) params.get("collectMode");
            String processTypeStr = (String) params.get("processType");
            log.info("[任务管理] 重建上下文: subTaskId={}, collectMode={}, processType={}",
                    subTask.getTaskId(), collectModeStr, processTypeStr);
            // The mode and type come only from inputParams, never from entity columns, so they
            // must have been written by createSubTask.
            CollectMode collectMode = CollectMode.fromCode(collectModeStr);
            ProcessType processType = ProcessType.fromCode(processTypeStr);

            // The ids are taken from the entity row, not from inputParams, which stores neither.
            CollectContext.CollectContextBuilder builder = CollectContext.builder()
                    .collectMode(collectMode)
                    .processType(processType)
                    .taskId(subTask.getTaskId())
                    .mainTaskId(subTask.getParentTaskId());

            // 从inputParams恢复可序列化字段
            if (params.containsKey("businessLineId"))
                builder.businessLineId(((Number) params.get("businessLineId")).longValue());
            // Numeric keys are cast to Number and then narrowed, because the JSON round trip may
            // not return the numeric type that was written. Example: a businessLineId stored as a
            // Long may be read back as an Integer and still become a long here.
            if (params.containsKey("templateId"))
                builder.templateId(((Number) params.get("templateId")).longValue());
            if (params.containsKey("orgId"))
                builder.orgId((String) params.get("orgId"));
            if (params.containsKey("sourceFileName"))
                builder.sourceFileName((String) params.get("sourceFileName"));
            if (params.containsKey("sourceFormat"))
                builder.sourceFormat((String) params.get("sourceFormat"));
            if (params.containsKey("scheduleJobId"))
                builder.scheduleJobId(((Number) params.get("scheduleJobId")).longValue());
            // directoryId 优先从 inputParams 获取
            if (params.containsKey("directoryId")) {
                // If the key is present with a null value, directoryId stays unset and the
                // entity-column fallback below is skipped, because that fallback checks only
                // whether the key is absent.
                Number dirId = (Number) params.get("directoryId");
                if (dirId != null) builder.directoryId(dirId.longValue());
            }
            // inputParams 中没有 directoryId 时，从 subTask 实体字段读取
            if (!params.containsKey("directoryId") && subTask.getDirectoryId() != null)
                builder.directoryId(subTask.getDirectoryId());
            if (params.containsKey("sourceFilePath"))
                builder.sourceFilePath((String) params.get("sourceFilePath"));
            // 恢复持久化的Base64数据（重试时无需重新读取磁盘文件）
            if (params.containsKey("sourceFileBase64"))
                builder.sourceFileBase64((String) params.get("sourceFileBase64"));
            if (params.containsKey("sourceFileSize"))
                builder.sourceFileSize(((Number) params.get("sourceFileSize")).longValue());
            // 恢复URL采集跟踪字段
            if (params.containsKey("sourceTempPath"))
                builder.sourceTempPath((String) params.get("sourceTempPath"));
            if (params.containsKey("sourceFileUrlOriginal"))
                builder.sourceFileUrlOriginal((String) params.get("sourceFileUrlOriginal"));
            if (params.containsKey("sourceFileMd5"))
                builder.sourceFileMd5((String) params.get("sourceFileMd5"));
            if (params.containsKey("categoryCode"))
                builder.categoryCode((String) params.get("categoryCode"));
            if (params.containsKey("categoryName"))
                builder.categoryName((String) params.get("categoryName"));
            if (params.containsKey("businessLineCode"))
                builder.businessLineCode((String) params.get("businessLineCode"));
            if (params.containsKey("businessLineName"))
                builder.businessLineName((String) params.get("businessLineName"));
            // 恢复关联报告信息
            if (params.containsKey("reportId"))
                builder.reportId((String) params.get("reportId"));
            if (params.containsKey("reportName"))
                builder.reportName((String) params.get("reportName"));
            // callbackUrl从 inputParams 获取
            if (params.containsKey("callbackUrl"))
                builder.callbackUrl((String) params.get("callbackUrl"));
            if (params.containsKey("sourcePageCount"))
                builder.sourcePageCount(((Number) params.get("sourcePageCount")).intValue());
            if (params.containsKey("reportMetadata"))
                builder.reportMetadata((Map<String, Object>) params.get("reportMetadata"));
            // 主系统回调参数恢复
            if (params.containsKey("businessData"))
                builder.businessData((Map<String, Object>) params.get("businessData"));
            if (params.containsKey("fileName"))
                builder.fileName((String) params.get("fileName"));
            if (params.containsKey("dataSetId"))
                builder.dataSetId(((Number) params.get("dataSetId")).longValue());
            if (params.containsKey("businessLineType"))
                builder.businessLineType(((Number) params.get("businessLineType")).intValue());
            // 恢复归档模式字段
            if (params.containsKey("archiveOnly"))
                builder.archiveOnly((Boolean) params.get("archiveOnly"));
            if (params.containsKey("archiveFileUrl"))
                builder.archiveFileUrl((String) params.get("archiveFileUrl"));
            if (params.containsKey("archiveStorageType"))
                builder.archiveStorageType((String) params.get("archiveStorageType"));
            if (params.containsKey("archiveFileName"))
                builder.archiveFileName((String) params.get("archiveFileName"));
            if (params.containsKey("archiveFileSize"))
                builder.archiveFileSize(((Number) params.get("archiveFileSize")).longValue());
            if (params.containsKey("archiveSm4KeyHex"))
                builder.archiveSm4KeyHex((String) params.get("archiveSm4KeyHex"));
            if (params.containsKey("archiveSm3Hash"))
                builder.archiveSm3Hash((String) params.get("archiveSm3Hash"));
            // 恢复模板文件、HTML及其余已写入inputParams的字段
            if (params.containsKey("templateFileBase64"))
                builder.templateFileBase64((String) params.get("templateFileBase64"));
            if (params.containsKey("templateFileName"))
                builder.templateFileName((String) params.get("templateFileName"));
            if (params.containsKey("htmlType"))
                builder.htmlType((String) params.get("htmlType"));
            if (params.containsKey("htmlUri"))
                builder.htmlUri((String) params.get("htmlUri"));
            // HTML width and height are narrowed to float, so a value stored with more precision
            // is rounded on rebuild.
            if (params.containsKey("htmlWidth"))
                builder.htmlWidth(((Number) params.get("htmlWidth")).floatValue());
            if (params.containsKey("htmlHeight"))
                builder.htmlHeight(((Number) params.get("htmlHeight")).floatValue());
            if (params.containsKey("datasourceId"))
                builder.datasourceId(((Number) params.get("datasourceId")).longValue());
            if (params.containsKey("remark"))
                builder.remark((String) params.get("remark"));

            // 从子任务字段恢复
            builder.enableOcr(subTask.getNeedOcr() != null && subTask.getNeedOcr());
            // All three enable flags come only from the entity columns set at creation. A null
            // column becomes false.
            builder.enableSemantic(subTask.getNeedSemantic() != null && subTask.getNeedSemantic());
            builder.enableSign(subTask.getNeedSign() != null && subTask.getNeedSign());

            CollectContext context = builder.build();

            // sourceFileBase64 持久化在 inputParams 中，重试时已通过上方 params.containsKey("sourceFileBase64") 恢复
            // 仅当 inputParams 中无Base64 且存在本地文件时，才尝试从磁盘回填（兜底）
            if (context.getSourceFileBase64() == null
                    && context.getSourceFilePath() != null && !context.getSourceFilePath().isEmpty()) {
                // This disk fallback runs only when inputParams had no Base64 but does have a
                // non-empty sourceFilePath. If the read fails, the context is returned anyway with
                // no source content.
                String base64 = readFileAsBase64(context.getSourceFilePath());
                if (base64 != null) {
                    context.setSourceFileBase64(base64);
                    log.info("[任务管理] 重试时重新读取源文件为Base64: subTaskId={}, sourceFile={}, base64Length={}",
                            subTask.getTaskId(), context.getSourceFileName(), base64.length());
                } else {
                    log.warn("[任务管理] 重试时读取源文件失败，OFD转换可能失败: subTaskId={}, sourceFilePath={}",
                            subTask.getTaskId(), context.getSourceFilePath());
                }
            } else if (context.getSourceFileBase64() != null) {
                // inputParams 中已恢复Base64，直接使用
                log.info("[任务管理] 重试时使用持久化的sourceFileBase64: subTaskId={}, base64Length={}",
                        subTask.getTaskId(), context.getSourceFileBase64().length());
            }

            return context;
        } catch (Exception e) {
            // Returns null instead of rethrowing, so retrySubTask and resumeTask can only log the
            // failure and leave the task PENDING.
            log.error("[任务管理] 重建CollectContext失败: subTaskId={}", subTask.getTaskId(), e);
            return null;
        }
    }

    /**
     * 从磁盘文件读取内容并编码为Base64
     * <p>
     * 用于任务重试时从源文件路径读取源文件进行OFD转换。
     *
     * @param filePath 文件路径
     * @return Base64编码的文件内容，读取失败返回null
     */
    private String readFileAsBase64(String filePath) {
        try {
            File file = new File(filePath);
            // A missing path, or a path that is a directory, returns null instead of throwing.
            if (!file.exists() || !file.isFile()) {
                log.warn("[任务管理] 源文件不存在或不是文件: path={}", filePath);
                return null;
            }
            // The whole file is read into memory and then encoded. Base64 adds about a third, so a
            // 3 MB file becomes a string of about 4 MB.
            byte[] fileBytes = Files.readAllBytes(file.toPath());
            return Base64.getEncoder().encodeToString(fileBytes);
        } catch (Exception e) {
            log.error("[任务管理] 读取文件为Base64失败: path={}", filePath, e);
            return null;
        }
    }

    /**
     * 将额外参数应用到任务实体
     */
    private void applyExtraParams(TaskEntity task, Map<String, Object> params) {
        // directoryId accepts any Number and is skipped when its value is null. For the other
        // keys, a present key with a null value sets the field to null.
        if (params.containsKey("directoryId") && params.get("directoryId") != null)
            task.setDirectoryId(((Number) params.get("directoryId")).longValue());
        if (params.containsKey("bizId"))
            task.setBizId((String) params.get("bizId"));
        if (params.containsKey("bizType"))
            task.setBizType((String) params.get("bizType"));
        if (params.containsKey("remark"))
            task.setRemark((String) params.get("remark"));
        if (params.containsKey("needOcr"))
            task.setNeedOcr((Boolean) params.get("needOcr"));
        if (params.containsKey("needSemantic"))
            task.setNeedSemantic((Boolean) params.get("needSemantic"));
        if (params.containsKey("needSign"))
            task.setNeedSign((Boolean) params.get("needSign"));
        // maxRetryCount must be an Integer. When present, it replaces the 10 or 3 chosen from the
        // collect mode.
        if (params.containsKey("maxRetryCount"))
            task.setMaxRetryCount((Integer) params.get("maxRetryCount"));
        if (params.containsKey("callbackUrl"))
            task.setCallbackUrl((String) params.get("callbackUrl"));
    }

    /**
     * 计算重试间隔(秒)
     */
    private int calculateRetryInterval(int retryCount) {
        int[] intervals = {30, 60, 120, 300, 600};
        // Intervals grow with the number of earlier failures and stop growing at the last entry.
        // Example: retryCount 0 waits 30 seconds, 3 waits 300, and 4 or more waits 600. That
        // covers the higher counts allowed for directory tasks, whose maxRetryCount is 10.
        return retryCount < intervals.length ? intervals[retryCount] : intervals[intervals.length - 1];
    }

    /**
     * 保存日志（失败时仅记录错误，不影响主流程）
     */
    private void saveLog(TaskLogEntity logEntity) {
        try {
            // Exceptions are caught and only logged, so a task state change never fails just
            // because its log row could not be written.
            taskLogMapper.insert(logEntity);
        } catch (Exception e) {
            log.error("[任务管理] 保存任务日志失败: taskId={}", logEntity.getTaskId(), e);
        }
    }

    /**
     * 获取异常堆栈（截断）
     */
    private String getStackTrace(Throwable t) {
        if (t == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append(t.toString()).append("\n");
        for (StackTraceElement ste : t.getStackTrace()) {
            sb.append("\tat ").append(ste.toString()).append("\n");
            // The length is checked after each frame is appended, so the text stops only once it
            // has passed 2000 characters. Example: at 1990 characters, one more frame of 80
            // characters is still added, giving 2070.
            if (sb.length() > 2000) break; // 超过2000字符后停止追加
        }
        return sb.toString();
    }

}
