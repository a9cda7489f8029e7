package com.weldanex.task.convert.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.task.convert.entity.TaskEntity;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 任务Mapper接口
 */
@Mapper
public interface TaskMapper extends BaseMapper<TaskEntity> {

    /**
     * 查询待执行的任务列表
     */
    @Select("SELECT * FROM task_info WHERE status = 'pending' " +
            "ORDER BY priority DESC, create_time ASC " +
            "LIMIT #{limit}")
    List<TaskEntity> selectPendingTasks(@Param("limit") int limit);

    /**
     * 查询待重试的任务列表
     */
    @Select("SELECT * FROM task_info WHERE status = 'retry_waiting' " +
            "AND next_retry_time <= #{now} " +
            "ORDER BY priority DESC " +
            "LIMIT #{limit}")
    List<TaskEntity> selectRetryTasks(@Param("now") LocalDateTime now, @Param("limit") int limit);

    /**
     * 查询待回调的任务列表（成功且需要回调）
     */
    @Select("SELECT * FROM task_info WHERE status = 'success' " +
            "AND callback_url IS NOT NULL AND callback_url != '' " +
            "AND (callback_status IS NULL OR callback_status = 'pending') " +
            "LIMIT #{limit}")
    List<TaskEntity> selectPendingCallbackTasks(@Param("limit") int limit);

    /**
     * 查询过期文件的任务列表（用于清理结果文件）
     */
    @Select("SELECT * FROM task_info WHERE result_file_path IS NOT NULL " +
            "AND file_expire_time IS NOT NULL AND file_expire_time <= #{now}")
    List<TaskEntity> selectExpiredFileTasks(@Param("now") LocalDateTime now);

    /**
     * 乐观锁更新任务状态（防止并发执行）
     * 只有当任务当前状态与预期状态匹配时才更新成功
     */
    @Update("UPDATE task_info SET status = #{newStatus}, executor_node = #{nodeId}, " +
            "start_time = #{startTime}, update_time = #{updateTime} " +
            "WHERE task_id = #{taskId} AND status = #{oldStatus}")
    int lockTask(@Param("taskId") String taskId,
                  @Param("oldStatus") String oldStatus,
                  @Param("newStatus") String newStatus,
                  @Param("nodeId") String nodeId,
                  @Param("startTime") LocalDateTime startTime,
                  @Param("updateTime") LocalDateTime updateTime);

    /**
     * 更新任务状态
     */
    @Update("UPDATE task_info SET status = #{status}, update_time = #{updateTime} " +
            "WHERE task_id = #{taskId}")
    int updateStatus(@Param("taskId") String taskId,
                      @Param("status") String status,
                      @Param("updateTime") LocalDateTime updateTime);

    /**
     * 根据业务ID查询任务列表
     */
    @Select("SELECT * FROM task_info WHERE biz_id = #{bizId} ORDER BY create_time DESC")
    List<TaskEntity> selectByBizId(@Param("bizId") String bizId);

    /**
     * 根据应用Key查询任务列表
     */
    @Select("SELECT * FROM task_info WHERE app_key = #{appKey} ORDER BY create_time DESC LIMIT #{limit}")
    List<TaskEntity> selectByAppKey(@Param("appKey") String appKey, @Param("limit") int limit);

    /**
     * 查询超时的执行中任务
     */
    @Select("SELECT * FROM task_info WHERE status = #{status} " +
            "AND start_time IS NOT NULL AND start_time < #{timeoutThreshold}")
    List<TaskEntity> selectTimeoutTasks(@Param("status") String status,
                                         @Param("timeoutThreshold") LocalDateTime timeoutThreshold);

    /**
     * 查询子任务列表
     */
    @Select("SELECT * FROM task_info WHERE parent_task_id = #{parentTaskId} ORDER BY create_time DESC")
    List<TaskEntity> selectByParentTaskId(@Param("parentTaskId") String parentTaskId);

    /**
     * 分页查询子任务列表
     */
    @Select("SELECT * FROM task_info WHERE parent_task_id = #{parentTaskId} ORDER BY create_time DESC")
    Page<TaskEntity> selectSubTasksPage(Page<TaskEntity> page,
                                         @Param("parentTaskId") String parentTaskId);
}
