package com.weldanex.task.convert.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.task.convert.entity.MonitorDirectoryEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 目录监听配置 Mapper 接口
 */
public interface MonitorDirectoryMapper extends BaseMapper<MonitorDirectoryEntity> {

    /**
     * 获取所有启用的监听目录
     */
    @Select("SELECT * FROM monitor_directory WHERE enabled = 1 AND status = 1 " +
            "ORDER BY create_time DESC")
    List<MonitorDirectoryEntity> selectEnabledDirectories();

    /**
     * 根据路径获取监听目录配置
     */
    @Select("SELECT * FROM monitor_directory WHERE directory_path = #{directoryPath} LIMIT 1")
    MonitorDirectoryEntity selectByPath(@Param("directoryPath") String directoryPath);

    /**
     * 根据目标模板ID查询监听目录
     */
    @Select("SELECT * FROM monitor_directory WHERE template_id = #{templateId} " +
            "ORDER BY create_time DESC")
    List<MonitorDirectoryEntity> selectByTemplateId(@Param("templateId") Long templateId);

    /**
     * 根据业务线ID查询监听目录
     */
    @Select("SELECT * FROM monitor_directory WHERE business_line_id = #{businessLineId} " +
            "ORDER BY create_time DESC")
    List<MonitorDirectoryEntity> selectByBusinessLineId(@Param("businessLineId") Long businessLineId);

    /**
     * 统计启用的监听目录数量
     */
    @Select("SELECT COUNT(*) FROM monitor_directory WHERE enabled = 1 AND status = 1")
    int countEnabledDirectories();
}
