/*
 * Keeps Quartz in step with scheduled job records by registering, removing, pausing, resuming and
 * firing Quartz jobs whose keys are built from the record's jobId. Every method rebuilds the same
 * names, "JOB_" plus the ID in one group and "TRIGGER_" plus the ID in another, and that shared
 * naming is the only link between a record and its Quartz job. initAllScheduleJobs loads all
 * records with status 1 and registers each one. When a trigger fires, the nested ScheduleQuartzJob
 * finds a ScheduleTaskManager and passes it the jobId.
 */
package com.weldanex.task.schedule;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.task.convert.entity.ScheduleJobEntity;
import com.weldanex.task.convert.mapper.ScheduleJobMapper;

import java.util.List;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class QuartzScheduleService {

    private static final Logger log = LoggerFactory.getLogger(QuartzScheduleService.class);
    private final Scheduler scheduler;
    private final ScheduleJobMapper scheduleJobMapper;
    private final ScheduleTaskManager scheduleTaskManager;


    /**
     * Jobs stored earlier are found only through these group names and the name prefixes, so
     * changing either leaves existing entries unreachable.
     */
    private static final String JOB_GROUP = "MED_SCHEDULE";
    private static final String TRIGGER_GROUP = "MED_TRIGGER";

    /**
     * 注册定时任务
     */
    public void scheduleJob(ScheduleJobEntity scheduleJob) throws SchedulerException {
        // A missing record or ID returns silently, with nothing logged.
        if (scheduleJob == null || scheduleJob.getJobId() == null) return;

        // For jobId 42 these become JOB_42 in MED_SCHEDULE and TRIGGER_42 in MED_TRIGGER.
        String jobName = "JOB_" + scheduleJob.getJobId();
        String triggerName = "TRIGGER_" + scheduleJob.getJobId();

        // 构建Job
        JobDetail jobDetail = JobBuilder.newJob(ScheduleQuartzJob.class)
                .withIdentity(jobName, JOB_GROUP)
                .usingJobData("jobId", scheduleJob.getJobId())
                .storeDurably()
                .build();

        // 构建Trigger（Cron表达式）
        CronTrigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(triggerName, TRIGGER_GROUP)
                .withSchedule(CronScheduleBuilder.cronSchedule(scheduleJob.getCronExpression())
                        .withMisfireHandlingInstructionFireAndProceed())
                .build();

        // 先删除已存在的任务（避免重复注册）
        if (scheduler.checkExists(jobDetail.getKey())) {
            // Quartz's deleteJob also removes the job's triggers, so the scheduleJob call below
            // can reuse both keys without a duplicate-key error. This lets re-registration replace
            // an older cron.
            scheduler.deleteJob(jobDetail.getKey());
        }

        scheduler.scheduleJob(jobDetail, trigger);
        log.info("[Quartz调度] 注册定时任务: jobId={}, cron={}", scheduleJob.getJobId(), scheduleJob.getCronExpression());
    }

    /**
     * 删除定时任务
     */
    public void unscheduleJob(Long jobId) throws SchedulerException {
        String jobName = "JOB_" + jobId;
        String triggerName = "TRIGGER_" + jobId;

        JobKey jobKey = JobKey.jobKey(jobName, JOB_GROUP);
        TriggerKey triggerKey = TriggerKey.triggerKey(triggerName, TRIGGER_GROUP);

        // The job is stored durably, so removing only its trigger would leave the job behind. That
        // is why deleteJob follows.
        if (scheduler.checkExists(triggerKey)) {
            scheduler.unscheduleJob(triggerKey);
        }
        if (scheduler.checkExists(jobKey)) {
            scheduler.deleteJob(jobKey);
        }
        log.info("[Quartz调度] 删除定时任务: jobId={}", jobId);
    }

    /**
     * 暂停定时任务
     */
    public void pauseScheduleJob(Long jobId) throws SchedulerException {
        String jobName = "JOB_" + jobId;
        JobKey jobKey = JobKey.jobKey(jobName, JOB_GROUP);
        // An unknown ID is ignored without a log line, unlike unscheduleJob, which always logs.
        if (scheduler.checkExists(jobKey)) {
            scheduler.pauseJob(jobKey);
            log.info("[Quartz调度] 暂停定时任务: jobId={}", jobId);
        }
    }

    /**
     * 恢复定时任务
     */
    public void resumeScheduleJob(Long jobId) throws SchedulerException {
        String jobName = "JOB_" + jobId;
        JobKey jobKey = JobKey.jobKey(jobName, JOB_GROUP);
        if (scheduler.checkExists(jobKey)) {
            scheduler.resumeJob(jobKey);
            log.info("[Quartz调度] 恢复定时任务: jobId={}", jobId);
        }
    }

    /**
     * 手动触发定时任务
     */
    public void triggerJob(Long jobId) throws SchedulerException {
        String jobName = "JOB_" + jobId;
        JobKey jobKey = JobKey.jobKey(jobName, JOB_GROUP);
        // A registered job fires on a Quartz thread.
        if (scheduler.checkExists(jobKey)) {
            scheduler.triggerJob(jobKey);
        } else {
            // 若Quartz中无此任务，直接执行
            scheduleTaskManager.executeScheduleJob(jobId);
        }
        log.info("[Quartz调度] 手动触发定时任务: jobId={}", jobId);
    }

    /**
     * 初始化注册所有运行中的定时任务
     */
    public void initAllScheduleJobs() {
        try {
            // 状态1=运行中
            List<ScheduleJobEntity> runningJobs = scheduleJobMapper.selectList(
                    new LambdaQueryWrapper<ScheduleJobEntity>()
                            .eq(ScheduleJobEntity::getStatus, 1)
            );
            for (ScheduleJobEntity job : runningJobs) {
                try {
                    // Errors are caught per record, so a bad cron expression, which Quartz's cron
                    // builder reports as a RuntimeException, skips only that record.
                    scheduleJob(job);
                } catch (SchedulerException | RuntimeException e) {
                    log.error("[Quartz调度] 注册定时任务失败: jobId={}", job.getJobId(), e);
                }
            }
            // The count includes records whose registration failed.
            log.info("[Quartz调度] 初始化加载定时任务完成，共{}个", runningJobs.size());
        } catch (Exception e) {
            // A failed query is logged and swallowed, so this method never throws.
            log.error("[Quartz调度] 初始化加载失败", e);
        }
    }

    public QuartzScheduleService(final Scheduler scheduler, final ScheduleJobMapper scheduleJobMapper,
            final ScheduleTaskManager scheduleTaskManager) {
        this.scheduler = scheduler;
        this.scheduleJobMapper = scheduleJobMapper;
        this.scheduleTaskManager = scheduleTaskManager;
    }

    /**
     * Quartz Job类（每次触发时由Quartz实例化执行）
     */
    public static class ScheduleQuartzJob implements Job {
        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            // Reads the Long that scheduleJob stored under "jobId".
            Long jobId = context.getJobDetail().getJobDataMap().getLong("jobId");
            // The data map built by scheduleJob holds only jobId, so for those jobs this lookup is
            // null and the Spring context below supplies the manager.
            ScheduleTaskManager taskManager = (ScheduleTaskManager) context.getJobDetail().getJobDataMap().get("scheduleTaskManager");
            if (taskManager == null) {
                try {
                    // The scheduler context holds the ApplicationContext under
                    // "applicationContext" (put there by config/QuartzConfig).
                    ApplicationContext applicationContext = (ApplicationContext) context.getScheduler().getContext().get("applicationContext");
                    taskManager = applicationContext.getBean(ScheduleTaskManager.class);
                } catch (SchedulerException e) {
                    throw new JobExecutionException("获取Spring容器失败", e);
                }
            }
            try {
                // Any failure is wrapped in JobExecutionException so that Quartz records the run
                // as failed.
                taskManager.executeScheduleJob(jobId);
            } catch (Exception e) {
                throw new JobExecutionException("调度任务执行失败: jobId=" + jobId, e);
            }
        }
    }
}
