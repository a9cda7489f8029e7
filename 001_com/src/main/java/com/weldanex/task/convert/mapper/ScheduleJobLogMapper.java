/*
 * Reads job execution logs as ScheduleJobLogVO view objects, either as a page filtered by job id
 * and a start and end time, or as one log by its id, besides the inherited BaseMapper CRUD.
 */
package com.weldanex.task.convert.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.task.convert.entity.ScheduleJobLogEntity;
import com.weldanex.task.convert.vo.ScheduleJobLogVO;

import java.util.Date;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * Neither extra query carries a SQL annotation, so their filters and columns come from mapped
 * statements with the same ids.
 */
@Mapper
public interface ScheduleJobLogMapper extends BaseMapper<ScheduleJobLogEntity> {

    /**
     * 分页查询任务执行日志（关联任务名称）
     */
    IPage<ScheduleJobLogVO> selectLogVoPage(
            Page<ScheduleJobLogVO> page,
            @Param("jobId") Long jobId,
            @Param("startTime") Date startTime,
            @Param("endTime") Date endTime
    );

    /**
     * 根据日志ID查询日志详情（关联任务名称）
     */
    ScheduleJobLogVO selectLogVoById(@Param("logId") Long logId);

}
