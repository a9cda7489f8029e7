/*
 * Runs three independent scheduled sweeps over stored tasks. Every minute it retries tasks from
 * selectRetryTasks through TaskService; every five minutes it retries callbacks for tasks from
 * selectPendingCallbackTasks through TaskCallbackService; and every hour it marks tasks from
 * selectExpiredFileTasks as CLEANED directly through TaskMapper. Each sweep loads a batch from the
 * mapper, handles each task in its own try block so one failure does not stop the rest, and ends
 * with a summary log. An outer catch keeps a failed query from propagating out of the scheduled
 * method.
 */
package com.weldanex.task.convert.job;

import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.enums.TaskStatus;
import com.weldanex.task.convert.mapper.TaskMapper;
import com.weldanex.task.convert.service.TaskCallbackService;
import com.weldanex.task.convert.service.TaskService;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 任务重试定时器
 * 定期扫描待重试的失败任务，自动触发重试
 */
@Component
public class TaskRetryJob {

    private static final Logger log = LoggerFactory.getLogger(TaskRetryJob.class);

    @Autowired
    private TaskService taskService;

    @Autowired
    private TaskCallbackService callbackService;

    @Autowired
    private TaskMapper taskMapper;

    /**
     * 每分钟扫描一次待重试的失败任务
     */
    @Scheduled(cron = "0 * * * * ?")  // 每分钟执行一次
    public void retryFailedTasks() {
        log.debug("[任务重试定时] 开始扫描待重试任务");

        try {
            // 获取待重试任务列表（限流100条）
            List<TaskEntity> retryTasks = taskMapper.selectRetryTasks(
                    LocalDateTime.now(),
                    100  // 每次最多处理100个任务
            );

            // Accepts both null and an empty list from the mapper; either one ends the sweep
            // without the summary log.
            if (retryTasks == null || retryTasks.isEmpty()) {
                log.debug("[任务重试定时] 无待重试任务");
                return;
            }

            log.info("[任务重试定时] 发现待重试任务: count={}", retryTasks.size());

            // Tasks skipped for having a parent are counted in neither total, so successCount plus
            // failCount can be less than the batch size.
            int successCount = 0;
            int failCount = 0;

            for (TaskEntity task : retryTasks) {
                // 采集子任务由 TaskRetryService.autoRetryWaitingTasks 重建上下文并重新执行；
                // retryTask 只置 PENDING，会把子任务摘出重试扫描而不再执行
                if (task.getParentTaskId() != null) {
                    continue;
                }
                try {
                    // retryTask receives only the id. A false result and a thrown exception both
                    // count as failures, and the exception also logs its stack trace.
                    boolean success = taskService.retryTask(task.getTaskId());
                    if (success) {
                        successCount++;
                        log.info("[任务重试定时] 任务重试成功: taskId={}, retryCount={}",
                                task.getTaskId(), task.getRetryCount());
                    } else {
                        failCount++;
                        log.warn("[任务重试定时] 任务重试失败: taskId={}, status={}",
                                task.getTaskId(), task.getStatus());
                    }
                } catch (Exception e) {
                    failCount++;
                    log.error("[任务重试定时] 任务重试异常: taskId={}", task.getTaskId(), e);
                }
            }

            log.info("[任务重试定时] 重试完成: successCount={}, failCount={}",
                    successCount, failCount);

        } catch (Exception e) {
            // Catching here means a failed query ends only this run, and the next cron tick scans
            // again.
            log.error("[任务重试定时] 扫描待重试任务异常", e);
        }
    }

    /**
     * 每5分钟扫描一次待重试的回调任务
     */
    @Scheduled(cron = "0 */5 * * * ?")  // 每5分钟执行一次
    public void retryCallbackFailed() {
        log.debug("[回调重试定时] 开始扫描待回调重试任务");

        // Uses the same cap of 100 as the task sweep, but passes no time argument.
        try {
            // 获取待回调重试任务列表
            List<TaskEntity> callbackTasks = taskMapper.selectPendingCallbackTasks(100);

            if (callbackTasks == null || callbackTasks.isEmpty()) {
                log.debug("[回调重试定时] 无待回调重试任务");
                return;
            }

            log.info("[回调重试定时] 发现待回调重试任务: count={}", callbackTasks.size());

            int successCount = 0;
            int failCount = 0;

            // Unlike the task sweep, child tasks are not skipped here, so every returned task goes
            // to retryCallback.
            for (TaskEntity task : callbackTasks) {
                try {
                    boolean success = callbackService.retryCallback(task.getTaskId());
                    if (success) {
                        successCount++;
                        log.info("[回调重试定时] 回调重试成功: taskId={}, callbackRetryCount={}",
                                task.getTaskId(), task.getCallbackRetryCount());
                    } else {
                        failCount++;
                        log.warn("[回调重试定时] 回调重试失败: taskId={}", task.getTaskId());
                    }
                } catch (Exception e) {
                    failCount++;
                    log.error("[回调重试定时] 回调重试异常: taskId={}", task.getTaskId(), e);
                }
            }

            log.info("[回调重试定时] 回调重试完成: successCount={}, failCount={}",
                    successCount, failCount);

        } catch (Exception e) {
            log.error("[回调重试定时] 扫描待回调重试任务异常", e);
        }
    }

    /**
     * 每小时扫描一次过期文件任务
     */
    @Scheduled(cron = "0 0 * * * ?")  // 每小时执行一次
    public void cleanExpiredTasks() {
        log.debug("[任务清理定时] 开始扫描过期文件任务");

        // Passes no batch limit, so the whole result of selectExpiredFileTasks for the current
        // time is processed in one run.
        try {
            // 获取过期任务列表
            List<TaskEntity> expiredTasks = taskMapper.selectExpiredFileTasks(LocalDateTime.now());

            if (expiredTasks == null || expiredTasks.isEmpty()) {
                log.debug("[任务清理定时] 无过期文件任务");
                return;
            }

            log.info("[任务清理定时] 发现过期文件任务: count={}", expiredTasks.size());

            int cleanedCount = 0;

            for (TaskEntity task : expiredTasks) {
                try {
                    // 将任务状态更新为已清理
                    task.setStatusEnum(TaskStatus.CLEANED);
                    task.setUpdateTime(LocalDateTime.now());
                    taskMapper.updateById(task);
                    cleanedCount++;

                    log.info("[任务清理定时] 任务已清理: taskId={}, fileExpireTime={}",
                            task.getTaskId(), task.getFileExpireTime());
                } catch (Exception e) {
                    log.error("[任务清理定时] 清理任务异常: taskId={}", task.getTaskId(), e);
                }
            }

            log.info("[任务清理定时] 清理完成: cleanedCount={}", cleanedCount);

        } catch (Exception e) {
            log.error("[任务清理定时] 扫描过期文件任务异常", e);
        }
    }
}
