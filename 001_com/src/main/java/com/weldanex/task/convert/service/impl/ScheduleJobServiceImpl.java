/*
 * Manages scheduled job definitions on top of MyBatis-Plus and turns a job into a task handed to
 * TaskService. saveJob, update and deleteBatch change job rows, and pause and resume set the
 * status of many jobs at once through updateBatch. run, createScheduleTask and submitScheduleTask
 * load a job, build a TaskCreateRequest with buildTaskRequest, and pass it to TaskService. The
 * request's SCHEDULE task type and bizId equal to the job id are the keys that
 * getScheduleTaskRecords later filters on to list that job's tasks. init only loads and logs the
 * existing jobs at startup.
 */
package com.weldanex.task.convert.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.task.convert.dto.task.TaskCreateRequest;
import com.weldanex.task.convert.entity.ScheduleJobEntity;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.enums.TaskType;
import com.weldanex.task.convert.mapper.ScheduleJobMapper;
import com.weldanex.task.convert.mapper.TaskMapper;
import com.weldanex.task.convert.service.ScheduleJobService;
import com.weldanex.task.convert.service.TaskService;
import com.weldanex.task.convert.types.ScheduleStatus;

import jakarta.annotation.PostConstruct;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 定时任务调度服务实现
 */
@Slf4j
@Service("scheduleJobService")
public class ScheduleJobServiceImpl extends ServiceImpl<ScheduleJobMapper, ScheduleJobEntity> implements ScheduleJobService {

    /**
     * Injected as a lazy proxy, so the TaskService bean is resolved on first use rather than when
     * this service is constructed.
     */
    @Lazy
    @Autowired
    private TaskService taskService;

    @Autowired
    private TaskMapper taskMapper;

    /**
     * Runs once after injection; it only reads and logs the stored jobs and registers or starts
     * nothing.
     */
    @PostConstruct
    public void init() {
        List<ScheduleJobEntity> scheduleJobList = list();
        log.info("定时任务调度初始化加载完成，共{}个调度任务", scheduleJobList.size());
        for (ScheduleJobEntity scheduleJob : scheduleJobList) {
            log.debug("查询调度任务: id={}, name={}, cron={}, status={}",
                    scheduleJob.getJobId(), scheduleJob.getName(),
                    scheduleJob.getCronExpression(), scheduleJob.getStatus());
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveJob(ScheduleJobEntity scheduleJob) {
        // New jobs always start as NORMAL with the current time, overriding whatever the caller
        // set.
        scheduleJob.setCreateTime(LocalDateTime.now());
        scheduleJob.setStatus(ScheduleStatus.NORMAL.getValue());
        this.save(scheduleJob);
        // The generated jobId exists only after save, so params is filled in afterwards and
        // written back with a second update in the same transaction.
        scheduleJob.setParams(scheduleJob.getJobId() + "");
        super.updateById(scheduleJob);
        log.info("创建调度任务完成: jobId={}, name={}", scheduleJob.getJobId(), scheduleJob.getName());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void update(ScheduleJobEntity scheduleJob) {
        this.updateById(scheduleJob);
        log.info("更新调度任务完成: jobId={}", scheduleJob.getJobId());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteBatch(Long[] jobIds) {
        // The array is passed as-is to removeByIds; its contents are not checked.
        this.removeByIds(Arrays.asList(jobIds));
        log.info("批量删除定时任务调度: jobIds={}", Arrays.toString(jobIds));
    }

    /**
     * The map keys "list" and "status" are what the mapper's updateBatch statement reads; the
     * return value is the affected row count from the mapper. This method has no transaction of
     * its own, but pause and resume call it inside theirs.
     */
    @Override
    public int updateBatch(Long[] jobIds, int status) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("list", Arrays.asList(jobIds));
        map.put("status", status);
        return baseMapper.updateBatch(map);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void run(Long[] jobIds) {
        // Jobs are submitted in array order; the first unknown id throws IllegalArgumentException,
        // which rollbackFor = Exception.class turns into a rollback of this transaction.
        for (Long jobId : jobIds) {
            submitScheduleTask(jobId);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void pause(Long[] jobIds) {
        updateBatch(jobIds, ScheduleStatus.PAUSE.getValue());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void resume(Long[] jobIds) {
        updateBatch(jobIds, ScheduleStatus.NORMAL.getValue());
    }

    // ==================== Task 调度集成方法 ====================

    @Override
    public TaskEntity createScheduleTask(Long scheduleJobId) {
        // Differs from submitScheduleTask only in calling createTask instead of submitTask on the
        // same built request.
        ScheduleJobEntity scheduleJob = this.getById(scheduleJobId);
        if (scheduleJob == null) {
            throw new IllegalArgumentException("定时任务调度不存在: " + scheduleJobId);
        }
        TaskCreateRequest request = buildTaskRequest(scheduleJob);
        return taskService.createTask(request);
    }

    @Override
    public TaskEntity submitScheduleTask(Long scheduleJobId) {
        ScheduleJobEntity scheduleJob = this.getById(scheduleJobId);
        if (scheduleJob == null) {
            throw new IllegalArgumentException("定时任务调度不存在: " + scheduleJobId);
        }
        TaskCreateRequest request = buildTaskRequest(scheduleJob);
        return taskService.submitTask(request);
    }

    @Override
    public List<TaskEntity> getScheduleTaskRecords(Long scheduleJobId) {
        // Finds tasks whose type is SCHEDULE and whose bizId is the job id as a string, newest
        // first, matching the values buildTaskRequest writes.
        LambdaQueryWrapper<TaskEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(TaskEntity::getTaskType, TaskType.SCHEDULE.getCode())
                .eq(TaskEntity::getBizId, String.valueOf(scheduleJobId))
                .orderByDesc(TaskEntity::getCreateTime);
        return taskMapper.selectList(wrapper);
    }

    @Override
    public TaskCreateRequest buildTaskRequest(ScheduleJobEntity scheduleJob) {
        // Priority 5 and a retry limit of 3 are fixed for every schedule-driven task.
        TaskCreateRequest request = new TaskCreateRequest();
        request.setTaskType(TaskType.SCHEDULE.getCode());
        request.setBizId(String.valueOf(scheduleJob.getJobId()));
        request.setBizType("schedule_job");
        request.setPriority(5);
        request.setMaxRetryCount(3);

        // Job fields are copied into the map as they are, including nulls, which HashMap accepts.
        Map<String, Object> params = new HashMap<>();
        params.put("scheduleJobId", scheduleJob.getJobId());
        params.put("templateId", scheduleJob.getTemplateId());
        params.put("registerIndexId", scheduleJob.getRegisterIndexId());
        params.put("dataStartTime", scheduleJob.getDataStartTime());
        params.put("dataEndTime", scheduleJob.getDataEndTime());
        params.put("timeIncrement", scheduleJob.getTimeIncrement());
        params.put("type", scheduleJob.getType());
        request.setInputParams(params);

        request.setRemark("定时任务调度: " + scheduleJob.getName());
        return request;
    }
}
