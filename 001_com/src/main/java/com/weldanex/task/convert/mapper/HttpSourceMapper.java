/*
 * Finds the HTTP source row set up for a scheduled job, on top of the inherited BaseMapper CRUD.
 */
package com.weldanex.task.convert.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.task.convert.entity.HttpSourceEntity;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * The query has no ORDER BY, so if several enabled rows share a job id, an unspecified one is
 * returned; if none match, the result is null.
 */
@Mapper
public interface HttpSourceMapper extends BaseMapper<HttpSourceEntity> {

    /**
     * 根据 Job ID 查询启用的 HTTP 数据源
     */
    @Select("SELECT * FROM schedule_http_source WHERE job_id = #{jobId} AND enabled = true LIMIT 1")
    HttpSourceEntity selectEnabledByJobId(@Param("jobId") Long jobId);
}
