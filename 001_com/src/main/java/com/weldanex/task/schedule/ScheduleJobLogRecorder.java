/*
 * Writes one schedule_job_log row per job run, success or failure, through ScheduleJobLogService.
 * Both public entry points go through save, which merges any stage detail into params, cuts params
 * to 4000 and error to 2000 characters, clamps the duration to int, and stamps the current time.
 * Any exception while saving is caught and logged as a warning, so callers never see a failure of
 * the log write itself.
 */
package com.weldanex.task.schedule;

import com.weldanex.task.convert.entity.ScheduleJobEntity;
import com.weldanex.task.convert.entity.ScheduleJobLogEntity;
import com.weldanex.task.convert.service.ScheduleJobLogService;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 定时任务执行流水日志记录器：统一写入 schedule_job_log。
 *
 * <p>日志字段映射：</p>
 * <ul>
 *   <li>job_id / bean_name / params：任务标识与调用参数</li>
 *   <li>status：1 成功；0 失败</li>
 *   <li>error：失败原因（成功时为空）</li>
 *   <li>times：本次执行耗时（毫秒）</li>
 *   <li>create_time：流水写入时间</li>
 * </ul>
 */
@Component
public class ScheduleJobLogRecorder {

    private static final Logger log = LoggerFactory.getLogger(ScheduleJobLogRecorder.class);

    /**
     * Values stored in the status column: 0 for a failed run, 1 for a successful one.
     */
    public static final int STATUS_FAIL = 0;
    public static final int STATUS_SUCCESS = 1;

    /** error 字段最大长度 */
    private static final int MAX_ERROR_LEN = 2000;
    /** params 字段最大长度 */
    private static final int MAX_PARAMS_LEN = 4000;

    private final ScheduleJobLogService scheduleJobLogService;

    public ScheduleJobLogRecorder(final ScheduleJobLogService scheduleJobLogService) {
        this.scheduleJobLogService = scheduleJobLogService;
    }

    /**
     * 记录一次成功执行。
     *
     * @param job       调度任务（提供 jobId/beanName/params）
     * @param durationMs 耗时（毫秒）
     * @param detail    阶段摘要，可空；并入 params 一同留痕
     */
    public void recordSuccess(ScheduleJobEntity job, long durationMs, String detail) {
        // A success without a job or jobId writes nothing, since the row could not be tied to a
        // job.
        if (job == null || job.getJobId() == null) {
            // 缺少 jobId 时无法关联，直接跳过
            return;
        }
        save(job.getJobId(), job.getBeanName(), job.getParams(),
            STATUS_SUCCESS, null, durationMs, detail);
    }

    /**
     * 记录一次失败执行。
     *
     * @param job        调度任务；可为 null（仅记 jobId）
     * @param jobId      任务 ID，便于 job=null 时仍可关联（null 则跳过写入）
     * @param durationMs 耗时（毫秒）
     * @param error      失败原因（截断到 2000）
     */
    public void recordFailure(Long jobId, ScheduleJobEntity job, long durationMs, String error) {
        // jobId comes separately so a failure can still be logged when the job entity is null;
        // beanName and params are then null.
        if (jobId == null) {
            return;
        }
        String beanName = job != null ? job.getBeanName() : null;
        String params = job != null ? job.getParams() : null;
        save(jobId, beanName, params, STATUS_FAIL, error, durationMs, null);
    }

    /** 统一落库：单条记录，内部吞异常避免影响业务主流程 */
    private void save(Long jobId, String beanName, String params,
                      int status, String error, long durationMs, String detail) {
        try {
            ScheduleJobLogEntity logEntity = new ScheduleJobLogEntity();
            logEntity.setJobId(jobId);
            logEntity.setBeanName(beanName);
            // Detail is kept inside params, so the success summary lives in that column.
            logEntity.setParams(buildParams(params, detail));
            logEntity.setStatus(status);
            logEntity.setError(truncate(error, MAX_ERROR_LEN));
            logEntity.setTimes(toTimesMs(durationMs));
            logEntity.setCreateTime(new Date());
            // Each call writes exactly one row; nothing is batched or updated.
            scheduleJobLogService.save(logEntity);
        } catch (Exception e) {
            // 流水落库失败不影响主流程，只记一条警告
            log.warn("[定时任务日志] 写入 schedule_job_log 失败: jobId={}", jobId, e);
        }
    }

    /** 将阶段摘要并入 params 留痕（detail 为空时保持原 params 不变） */
    private static String buildParams(String jobParams, String detail) {
        if (!StringUtils.hasText(detail)) {
            return truncate(jobParams, MAX_PARAMS_LEN);
        }
        if (!StringUtils.hasText(jobParams)) {
            return truncate(detail, MAX_PARAMS_LEN);
        }
        // Example: params {"a":1} with detail rows=10 gives {"a":1} | rows=10, then cut to 4000
        // characters.
        return truncate(jobParams + " | " + detail, MAX_PARAMS_LEN);
    }

    /** 耗时毫秒转 int，超大值钳到 Integer.MAX_VALUE */
    private static int toTimesMs(long durationMs) {
        // Example: 3,000,000,000 ms becomes 2147483647; negative durations pass through unchanged.
        return (int) Math.min(durationMs, Integer.MAX_VALUE);
    }

    private static String truncate(String value, int maxLen) {
        // Null, empty or whitespace-only values come back as they are; the cut counts UTF-16 chars
        // from the start.
        if (!StringUtils.hasText(value)) {
            return value;
        }
        return value.length() <= maxLen ? value : value.substring(0, maxLen);
    }
}
