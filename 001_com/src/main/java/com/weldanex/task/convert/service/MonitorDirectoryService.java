package com.weldanex.task.convert.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.task.convert.entity.MonitorDirectoryEntity;

import java.util.List;

/**
 * 监控目录服务
 *
 */
public interface MonitorDirectoryService {

    /**
     * 创建监控目录
     *
     * @param directory 监控目录实体
     * @return 目录ID
     */
    Long createDirectory(MonitorDirectoryEntity directory);

    /**
     * 更新监控目录
     *
     * @param directory 监控目录实体
     * @return 是否更新成功
     */
    boolean updateDirectory(MonitorDirectoryEntity directory);

    /**
     * 删除监控目录
     *
     * @param id 目录ID
     * @return 是否删除成功
     */
    boolean deleteDirectory(Long id);

    /**
     * 根据ID获取监控目录
     *
     * @param id 目录ID
     * @return 监控目录实体
     */
    MonitorDirectoryEntity getDirectory(Long id);

    /**
     * 根据路径获取监控目录
     *
     * @param directoryPath 目录路径
     * @return 监控目录实体
     */
    MonitorDirectoryEntity getDirectoryByPath(String directoryPath);

    /**
     * 分页查询监控目录
     *
     * @param current 当前页
     * @param size 每页大小
     * @param keyword 关键词
     * @return 分页结果
     */
    Page<MonitorDirectoryEntity> queryDirectories(int current, int size, String keyword);

    /**
     * 获取所有启用的监控目录
     *
     * @return 监控目录列表
     */
    List<MonitorDirectoryEntity> getEnabledDirectories();

    /**
     * 获取指定模板的监控目录
     *
     * @param fastConvertTemplateId 模板ID
     * @return 监控目录列表
     */
    List<MonitorDirectoryEntity> getDirectoriesByTemplateId(Long fastConvertTemplateId);

    /**
     * 根据业务线获取监控目录
     *
     * @param businessLineId 业务线ID
     * @return 监控目录列表
     */
    List<MonitorDirectoryEntity> getDirectoriesByBusinessLineId(Long businessLineId);

    /**
     * 启用监控目录
     *
     * @param id 目录ID
     * @return 是否启用成功
     */
    boolean enableDirectory(Long id);

    /**
     * 禁用监控目录
     *
     * @param id 目录ID
     * @return 是否禁用成功
     */
    boolean disableDirectory(Long id);

    /**
     * 获取启用的监控目录数量
     *
     * @return 数量
     */
    int countEnabledDirectories();

    /**
     * 检查目录路径是否已存在
     *
     * @param directoryPath 目录路径
     * @return 是否存在
     */
    boolean existsByPath(String directoryPath);

    /**
     * 验证监控目录是否有效（存在且可读）
     *
     * @param directoryPath 目录路径
     * @return 是否有效
     */
    boolean validateDirectory(String directoryPath);
}
