package com.weldanex.task.convert.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.task.convert.entity.TaskLogEntity;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 任务执行日志Mapper接口
 */
@Mapper
public interface TaskLogMapper extends BaseMapper<TaskLogEntity> {

    /**
     * 查询任务的所有日志
     */
    @Select("SELECT * FROM task_log WHERE task_id = #{taskId} ORDER BY create_time ASC")
    List<TaskLogEntity> selectByTaskId(@Param("taskId") String taskId);

    /**
     * 查询任务的特定类型日志
     */
    @Select("SELECT * FROM task_log WHERE task_id = #{taskId} AND log_type = #{logType} ORDER BY create_time ASC")
    List<TaskLogEntity> selectByTaskIdAndType(@Param("taskId") String taskId, @Param("logType") String logType);

    /**
     * 批量删除过期日志
     * @param expireTime 过期时间
     * @param batchSize 每次删除数量
     * @return 删除数量
     */
    @Delete("DELETE FROM task_log WHERE id IN (" +
            "SELECT id FROM task_log WHERE create_time < #{expireTime} LIMIT #{batchSize}" +
            ")")
    int deleteExpiredLogsBatch(@Param("expireTime") LocalDateTime expireTime,
                               @Param("batchSize") int batchSize);

    /**
     * 删除过期日志
     */
    @Delete("DELETE FROM task_log WHERE create_time < #{expireTime}")
    int deleteExpiredLogs(@Param("expireTime") LocalDateTime expireTime);

    /**
     * 统计任务日志数量
     */
    @Select("SELECT COUNT(*) FROM task_log WHERE task_id = #{taskId}")
    int countByTaskId(@Param("taskId") String taskId);
}
