/*
 * Four fixed-delay jobs move task rows between states and log each change through saveLog. The
 * 30-second job takes RETRY_WAITING tasks whose next retry time has passed. Each one is either
 * closed as FAILED or handed to TaskManagementService.retrySubTask. Two 60-second jobs feed it:
 * one moves PROCESSING tasks idle for 30 minutes back to RETRY_WAITING, and the other moves old
 * PENDING sub-tasks to RETRY_WAITING with an immediate next retry time. A third 60-second job only
 * delegates resending of failed outbound syncs. When a task fails or stalls, the parent task's
 * progress is refreshed.
 */
package com.weldanex.task.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.entity.TaskLogEntity;
import com.weldanex.task.convert.enums.TaskStatus;
import com.weldanex.task.convert.mapper.TaskLogMapper;
import com.weldanex.task.convert.mapper.TaskMapper;
import com.weldanex.task.sync.OutboundSyncService;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 任务重试服务
 *
 * 定时任务：
 * - 自动重试待重试的任务
 * - 检测超时任务
 * - 下游同步失败重发
 * - PENDING 孤儿任务兜底
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TaskRetryService {

    private final TaskMapper taskMapper;
    private final TaskLogMapper taskLogMapper;
    private final TaskManagementService taskManagementService;
    private final OutboundSyncService outboundSyncService;

    /**
     * Minutes a PENDING sub-task must sit without updates before rescue. The query clamps it to at
     * least 1, but the messages show the raw value, so a configured 0 queries with 1 minute and
     * writes "0分钟".
     */
    @Value("${task.retry.pending-rescue-minutes:10}")
    private int pendingRescueMinutes;

    /**
     * Rows rescued per run; clamped to at least 1 in the LIMIT clause.
     */
    @Value("${task.retry.pending-rescue-limit:20}")
    private int pendingRescueLimit;

    /**
     * 自动重试定时任务（每30秒执行一次）
     */
    @Scheduled(fixedDelay = 30000)
    @Transactional
    public void autoRetryWaitingTasks() {
        // 使用Wrapper查询需要重试的任务
        LambdaQueryWrapper<TaskEntity> wrapper = new LambdaQueryWrapper<TaskEntity>()
                .eq(TaskEntity::getStatus, TaskStatus.RETRY_WAITING.getCode())
                .le(TaskEntity::getNextRetryTime, LocalDateTime.now())
                .last("LIMIT 50");
        // At most 50 due tasks per run. The rest stay RETRY_WAITING and are read by later runs,
        // each starting 30 seconds after the previous one finishes.
        List<TaskEntity> tasks = taskMapper.selectList(wrapper);

        if (!tasks.isEmpty()) {
            log.info("[任务重试] 检测到待重试任务: count={}", tasks.size());
        }

        // Each task has its own try/catch, so an exception on one task is logged and the loop goes
        // on to the next.
        for (TaskEntity task : tasks) {
            try {
                // A task that may not retry again is closed here as FAILED with an end time, and
                // is not re-executed.
                if (!task.canAutoRetry()) {
                    task.setStatusEnum(TaskStatus.FAILED);
                    // A null max retry count only affects the message text, which then reads
                    // "重试次数已达最大值3次"; the stored field is left unchanged.
                    int maxRetry = task.getMaxRetryCount() != null ? task.getMaxRetryCount() : 3;
                    task.setErrorMessage("重试次数已达最大值" + maxRetry + "次");
                    task.setEndTime(LocalDateTime.now());
                    task.setUpdateTime(LocalDateTime.now());
                    taskMapper.updateById(task);

                    saveLog(TaskLogEntity.builder()
                            .taskId(task.getTaskId())
                            .logType("retry")
                            .level("warn")
                            .action("任务失败")
                            .status("failed")
                            .message("重试次数已达最大值" + maxRetry + "次，任务失败")
                            .createTime(LocalDateTime.now())
                            .build());

                    // Runs because a sub-task just reached FAILED.
                    taskManagementService.refreshMainTaskProgress(task.getParentTaskId());
                    continue;
                }

                // Re-execution happens entirely inside TaskManagementService; this job only
                // selects due tasks and rejects exhausted ones.
                taskManagementService.retrySubTask(task.getTaskId(), "任务重试", "SYSTEM");
            } catch (Exception e) {
                log.error("[任务重试] 重试任务失败, taskId={}", task.getTaskId(), e);
            }
        }
    }

    /**
     * 超时检测定时任务（每60秒执行一次）
     * 检测超过30分钟未更新的处理中任务
     */
    @Scheduled(fixedDelay = 60000)
    public void detectStalledTasks() {
        // The comparison is strict, so a task last updated at 10:00 is caught by the first run
        // after 10:30.
        LocalDateTime threshold = LocalDateTime.now().minusMinutes(30);

        // 使用Wrapper查询超时任务
        LambdaQueryWrapper<TaskEntity> wrapper = new LambdaQueryWrapper<TaskEntity>()
                .eq(TaskEntity::getStatus, TaskStatus.PROCESSING.getCode())
                .lt(TaskEntity::getUpdateTime, threshold)
                .last("LIMIT 20");
        List<TaskEntity> stalledTasks = taskMapper.selectList(wrapper);

        for (TaskEntity task : stalledTasks) {
            log.warn("[任务检测] 检测到超时任务, taskId={}, updateTime={}",
                    task.getTaskId(), task.getUpdateTime());

            // 超时任务也进入重试等待状态
            task.setStatusEnum(TaskStatus.RETRY_WAITING);
            // A null count is treated as 0, so the first detected stall stores 1; stalls therefore
            // add to the same counter canAutoRetry is later checked against.
            int retryCount = (task.getRetryCount() != null ? task.getRetryCount() : 0) + 1;
            task.setRetryCount(retryCount);
            // The retry job takes the task on its first run at least 60 seconds from now.
            task.setNextRetryTime(LocalDateTime.now().plusSeconds(60));
            task.setErrorMessage("任务处理超时，已进入重试等待状态");
            task.setUpdateTime(LocalDateTime.now());
            // Written by id with no condition on the current status, unlike the guarded update in
            // the PENDING rescue.
            taskMapper.updateById(task);

            saveLog(TaskLogEntity.builder()
                    .taskId(task.getTaskId())
                    .logType("execute")
                    .level("warn")
                    .action("任务超时")
                    .status("retry_waiting")
                    .message("任务处理超时，已进入重试等待状态，当前重试次数：" + retryCount + "次")
                    .createTime(LocalDateTime.now())
                    .build());

            taskManagementService.refreshMainTaskProgress(task.getParentTaskId());
        }
    }

    /**
     * 下游同步失败重发定时任务（每60秒执行一次）
     */
    @Scheduled(fixedDelay = 60000)
    public void resendFailedSyncs() {
        try {
            // The scan and resend logic is in OutboundSyncService; any exception from it is only
            // logged here.
            outboundSyncService.scanAndResendFailed();
        } catch (Exception e) {
            log.error("[任务重试] 下游同步重发扫描异常", e);
        }
    }

    /**
     * 保存任务日志
     */
    private void saveLog(TaskLogEntity logEntity) {
        // Log write failures are swallowed so they never interrupt the status change already made
        // by the caller.
        try {
            taskLogMapper.insert(logEntity);
        } catch (Exception e) {
            log.error("[任务重试] 保存任务日志失败, taskId={}", logEntity.getTaskId(), e);
        }
    }

    /**
     * PENDING 孤儿兜底（每60秒执行一次）
     *  - 只兜底 SUB 任务（parent_task_id is not null）
     *  - 只兜底更新时间早于 deadline，且创建时间早于本次应用启动时间的任务
     */
    @Scheduled(fixedDelay = 60000)
    public void rescueStalledPendingTasks() {
        // With the default 10 minutes, a run at 12:00 only considers tasks last updated at or
        // before 11:50.
        LocalDateTime deadline = LocalDateTime.now().minusMinutes(Math.max(pendingRescueMinutes, 1));
        // Process start time in the system time zone; tasks created after this process started are
        // never rescued, however old they get.
        java.time.Instant jvmStart = java.time.Instant.ofEpochMilli(
                java.lang.management.ManagementFactory.getRuntimeMXBean().getStartTime());
        LocalDateTime jvmStartLocal = LocalDateTime.ofInstant(jvmStart, java.time.ZoneId.systemDefault());

        // Oldest update time first, so when more orphans exist than the limit, the longest-idle
        // ones are taken.
        List<TaskEntity> orphans = taskMapper.selectList(new LambdaQueryWrapper<TaskEntity>()
                .eq(TaskEntity::getStatus, TaskStatus.PENDING.getCode())
                .le(TaskEntity::getUpdateTime, deadline)
                .le(TaskEntity::getCreateTime, jvmStartLocal)
                .isNotNull(TaskEntity::getParentTaskId)
                .orderByAsc(TaskEntity::getUpdateTime)
                .last("LIMIT " + Math.max(pendingRescueLimit, 1)));

        if (orphans.isEmpty()) {
            return;
        }

        log.info("[任务重试] 检测到PENDING孤儿任务: count={}", orphans.size());

        for (TaskEntity task : orphans) {
            try {
                // 以状态和更新时间为条件更新，更新失败说明已被其他节点处理
                int updated = taskMapper.update(null, new LambdaUpdateWrapper<TaskEntity>()
                        .eq(TaskEntity::getTaskId, task.getTaskId())
                        .eq(TaskEntity::getStatus, TaskStatus.PENDING.getCode())
                        .eq(TaskEntity::getUpdateTime, task.getUpdateTime())
                        .set(TaskEntity::getStatus, TaskStatus.RETRY_WAITING.getCode())
                        .set(TaskEntity::getErrorMessage, "PENDING超时未执行(" + pendingRescueMinutes + "分钟)，扫描兜底转重试")
                        .set(TaskEntity::getNextRetryTime, LocalDateTime.now())
                        .set(TaskEntity::getUpdateTime, LocalDateTime.now())
                );

                // Zero rows means the task is no longer PENDING with the update time read above,
                // so this node leaves it alone and writes no log.
                if (updated <= 0) {
                    log.info("[任务重试] PENDING孤儿已被其他节点处理，跳过: taskId={}", task.getTaskId());
                    continue;
                }

                log.warn("[任务重试] PENDING孤儿转重试等待: taskId={}, createTime={}", task.getTaskId(), task.getCreateTime());

                // Logged only after this node's conditional update succeeded, so each rescued task
                // gets a single log entry.
                saveLog(TaskLogEntity.builder()
                        .taskId(task.getTaskId())
                        .logType("retry")
                        .level("warn")
                        .action("PENDING兜底")
                        .status("retry_waiting")
                        .message("PENDING超时未执行(" + pendingRescueMinutes + "分钟)，扫描兜底转重试等待")
                        .createTime(LocalDateTime.now())
                        .build());

            } catch (Exception e) {
                log.error("[任务重试] PENDING兜底失败, taskId={}", task.getTaskId(), e);
            }
        }
    }
}
