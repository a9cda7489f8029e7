/*
 * Manages the registry of directories to be monitored, which is persisted through
 * MonitorDirectoryMapper. Create and update check that a path exists on disk as a directory and is
 * not already registered, then set timestamps and write the record. Delete, enable and disable
 * first load the record by id and return false when it is missing, while update throws instead.
 * Enable and disable return true without writing when the record is already in the requested
 * state. Read methods answer blank or null input with null or an empty list before querying.
 * validateDirectory checks only the filesystem and never touches the mapper.
 */
package com.weldanex.task.convert.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.task.convert.entity.MonitorDirectoryEntity;
import com.weldanex.task.convert.mapper.MonitorDirectoryMapper;
import com.weldanex.task.convert.service.MonitorDirectoryService;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 监控目录服务实现
 */
@Slf4j
@Service
public class MonitorDirectoryServiceImpl implements MonitorDirectoryService {

    @Autowired
    private MonitorDirectoryMapper monitorDirectoryMapper;

    /**
     * Checks run in a fixed order: blank path, blank name, path missing on disk, path not a
     * directory, path already registered. The first failure throws IllegalArgumentException, and
     * nothing has been written yet. The returned id is read back from the entity after insert.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createDirectory(MonitorDirectoryEntity directory) {
        log.info("[创建监控目录] 开始创建: {}", directory.getDirectoryName());

        // 基础校验
        if (StrUtil.isBlank(directory.getDirectoryPath())) {
            throw new IllegalArgumentException("监控目录路径不能为空");
        }

        if (StrUtil.isBlank(directory.getDirectoryName())) {
            throw new IllegalArgumentException("监控目录名称不能为空");
        }

        // 校验目录是否存在
        File dirFile = new File(directory.getDirectoryPath());
        if (!dirFile.exists()) {
            throw new IllegalArgumentException("监控目录不存在: " + directory.getDirectoryPath());
        }

        if (!dirFile.isDirectory()) {
            throw new IllegalArgumentException("指定路径不是目录: " + directory.getDirectoryPath());
        }

        // 校验路径唯一性
        MonitorDirectoryEntity existing = monitorDirectoryMapper.selectByPath(directory.getDirectoryPath());
        // Uniqueness is checked on the path string exactly as the caller supplied it.
        if (existing != null) {
            throw new IllegalArgumentException("监控目录路径已存在: " + directory.getDirectoryPath());
        }

        // 设置默认值
        if (directory.getEnabled() == null) {
            // Defaults only fill gaps, so a caller-supplied enabled=false or status is kept. A
            // blank filePattern such as "" becomes "*.*", and a blank processType becomes
            // "convert".
            directory.setEnabled(true);
        }
        if (directory.getStatus() == null) {
            directory.setStatus(MonitorDirectoryEntity.STATUS_NORMAL);
        }
        if (StrUtil.isBlank(directory.getFilePattern())) {
            directory.setFilePattern("*.*");
        }
        if (StrUtil.isBlank(directory.getProcessType())) {
            directory.setProcessType("convert");
        }
        // Each timestamp calls now() separately, so the two values can differ by a tiny amount.
        directory.setCreateTime(LocalDateTime.now());
        directory.setUpdateTime(LocalDateTime.now());

        // 插入数据库
        monitorDirectoryMapper.insert(directory);

        log.info("[创建监控目录] 创建成功: id={}, name={}, path={}",
                directory.getId(), directory.getDirectoryName(), directory.getDirectoryPath());

        return directory.getId();
    }

    /**
     * The path is checked only when it is non-blank and differs from the stored one. For example,
     * with "/data/in" stored, sending "/data/in" skips the disk and uniqueness checks, while
     * "/data/out" runs them. A missing id throws here, whereas delete, enable and disable return
     * false.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateDirectory(MonitorDirectoryEntity directory) {
        log.info("[更新监控目录] 开始更新: id={}", directory.getId());

        // 校验存在性
        MonitorDirectoryEntity existing = monitorDirectoryMapper.selectById(directory.getId());
        if (existing == null) {
            throw new IllegalArgumentException("监控目录不存在: id=" + directory.getId());
        }

        // 如果路径有变更，校验新路径
        if (StrUtil.isNotBlank(directory.getDirectoryPath())
                && !directory.getDirectoryPath().equals(existing.getDirectoryPath())) {
            // 校验目录是否存在
            File dirFile = new File(directory.getDirectoryPath());
            if (!dirFile.exists()) {
                throw new IllegalArgumentException("监控目录不存在: " + directory.getDirectoryPath());
            }
            if (!dirFile.isDirectory()) {
                throw new IllegalArgumentException("指定路径不是目录: " + directory.getDirectoryPath());
            }

            // 校验路径唯一性
            MonitorDirectoryEntity pathExisting = monitorDirectoryMapper.selectByPath(directory.getDirectoryPath());
            // A record found under the new path is rejected only when its id differs from the
            // record being updated.
            if (pathExisting != null && !pathExisting.getId().equals(directory.getId())) {
                throw new IllegalArgumentException("监控目录路径已被其他记录使用: " + directory.getDirectoryPath());
            }
        }

        directory.setUpdateTime(LocalDateTime.now());

        int rows = monitorDirectoryMapper.updateById(directory);
        // The method reports false when no row was affected, instead of throwing.
        boolean success = rows > 0;

        log.info("[更新监控目录] 更新结果: id={}, success={}", directory.getId(), success);

        return success;
    }

    /**
     * The record is loaded first so a missing id can return false, and so its name is still
     * available for the log after deletion.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteDirectory(Long id) {
        log.info("[删除监控目录] 开始删除: id={}", id);

        // 校验存在性
        MonitorDirectoryEntity existing = monitorDirectoryMapper.selectById(id);
        if (existing == null) {
            log.warn("[删除监控目录] 目录不存在: id={}", id);
            return false;
        }

        // 执行删除
        int rows = monitorDirectoryMapper.deleteById(id);
        boolean success = rows > 0;

        log.info("[删除监控目录] 删除结果: id={}, name={}, success={}", id, existing.getDirectoryName(), success);

        return success;
    }

    @Override
    public MonitorDirectoryEntity getDirectory(Long id) {
        log.debug("[查询监控目录] 查询详情: id={}", id);

        // Returns null for an unknown id. The miss is logged only at debug level.
        MonitorDirectoryEntity directory = monitorDirectoryMapper.selectById(id);
        if (directory == null) {
            log.debug("[查询监控目录] 目录不存在: id={}", id);
        }

        return directory;
    }

    @Override
    public MonitorDirectoryEntity getDirectoryByPath(String directoryPath) {
        log.debug("[查询监控目录] 根据路径查询: path={}", directoryPath);

        // Blank input returns null without querying, just as an unregistered path does.
        if (StrUtil.isBlank(directoryPath)) {
            return null;
        }

        return monitorDirectoryMapper.selectByPath(directoryPath);
    }

    /**
     * pageNum and pageSize go straight into the MyBatis-Plus Page. A non-blank keyword is matched
     * as a substring (LIKE) against name, path or remark. For example, "log" matches the name
     * "app-log" or the path "/var/log".
     */
    @Override
    public Page<MonitorDirectoryEntity> queryDirectories(int pageNum, int pageSize, String keyword) {
        log.debug("[查询监控目录] 分页查询: pageNum={}, pageSize={}, keyword={}", pageNum, pageSize, keyword);

        Page<MonitorDirectoryEntity> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<MonitorDirectoryEntity> wrapper = new LambdaQueryWrapper<>();

        if (StrUtil.isNotBlank(keyword)) {
            // Wrapping the three OR'd conditions in and(...) keeps them parenthesised, so any
            // condition added next to them applies to every match.
            wrapper.and(w -> w
                    .like(MonitorDirectoryEntity::getDirectoryName, keyword)
                    .or()
                    .like(MonitorDirectoryEntity::getDirectoryPath, keyword)
                    .or()
                    .like(MonitorDirectoryEntity::getRemark, keyword)
            );
        }

        // Results are newest first by creation time.
        wrapper.orderByDesc(MonitorDirectoryEntity::getCreateTime);

        Page<MonitorDirectoryEntity> result = monitorDirectoryMapper.selectPage(page, wrapper);

        log.debug("[查询监控目录] 查询完成: total={}, records={}", result.getTotal(), result.getRecords().size());

        return result;
    }

    @Override
    public List<MonitorDirectoryEntity> getEnabledDirectories() {
        log.debug("[查询监控目录] 获取所有启用的监控目录");

        // Which records count as enabled is decided entirely by the mapper query.
        List<MonitorDirectoryEntity> directories = monitorDirectoryMapper.selectEnabledDirectories();

        log.debug("[查询监控目录] 目录数量: {}", directories.size());

        return directories;
    }

    @Override
    public List<MonitorDirectoryEntity> getDirectoriesByTemplateId(Long templateId) {
        log.debug("[查询监控目录] 根据模板ID查询: templateId={}", templateId);

        // A null id yields an immutable empty list without a query.
        if (templateId == null) {
            return Collections.emptyList();
        }

        return monitorDirectoryMapper.selectByTemplateId(templateId);
    }

    @Override
    public List<MonitorDirectoryEntity> getDirectoriesByBusinessLineId(Long businessLineId) {
        log.debug("[查询监控目录] 根据业务线ID查询: businessLineId={}", businessLineId);

        // A null id yields an immutable empty list without a query.
        if (businessLineId == null) {
            return Collections.emptyList();
        }

        return monitorDirectoryMapper.selectByBusinessLineId(businessLineId);
    }

    /**
     * The current state is judged by isEffectivelyEnabled() rather than by the raw enabled field.
     * An already-enabled record returns true without a write. Otherwise the whole modified entity
     * is written back with updateById.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean enableDirectory(Long id) {
        log.info("[启用监控目录] 开始启用: id={}", id);

        MonitorDirectoryEntity directory = monitorDirectoryMapper.selectById(id);
        if (directory == null) {
            log.warn("[启用监控目录] 目录不存在: id={}", id);
            return false;
        }

        if (directory.isEffectivelyEnabled()) {
            log.info("[启用监控目录] 目录已经是启用状态: id={}", id);
            return true;
        }

        directory.enable();
        directory.setUpdateTime(LocalDateTime.now());

        int rows = monitorDirectoryMapper.updateById(directory);
        boolean success = rows > 0;

        log.info("[启用监控目录] 启用结果: id={}, success={}", id, success);

        return success;
    }

    /**
     * This mirrors enableDirectory: a missing record returns false, and an already-disabled one
     * returns true without a write.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean disableDirectory(Long id) {
        log.info("[禁用监控目录] 开始禁用: id={}", id);

        MonitorDirectoryEntity directory = monitorDirectoryMapper.selectById(id);
        if (directory == null) {
            log.warn("[禁用监控目录] 目录不存在: id={}", id);
            return false;
        }

        if (!directory.isEffectivelyEnabled()) {
            log.info("[禁用监控目录] 目录已经是禁用状态: id={}", id);
            return true;
        }

        directory.disable();
        directory.setUpdateTime(LocalDateTime.now());

        int rows = monitorDirectoryMapper.updateById(directory);
        boolean success = rows > 0;

        log.info("[禁用监控目录] 禁用结果: id={}, success={}", id, success);

        return success;
    }

    @Override
    public int countEnabledDirectories() {
        log.debug("[统计监控目录] 统计启用数量");

        // The counting rule belongs to the mapper query.
        int count = monitorDirectoryMapper.countEnabledDirectories();

        log.debug("[统计监控目录] 目录总数: {}", count);

        return count;
    }

    /**
     * Checks only the database registry, not the disk. A blank path is reported as absent.
     */
    @Override
    public boolean existsByPath(String directoryPath) {
        if (StrUtil.isBlank(directoryPath)) {
            return false;
        }

        MonitorDirectoryEntity existing = monitorDirectoryMapper.selectByPath(directoryPath);
        return existing != null;
    }

    /**
     * Unlike createDirectory, this never throws and additionally requires read permission. It
     * returns false at the first failed check (exists, is a directory, readable), and any
     * exception from the File checks is logged and also turned into false.
     */
    @Override
    public boolean validateDirectory(String directoryPath) {
        log.debug("[验证监控目录] 验证路径: {}", directoryPath);

        if (StrUtil.isBlank(directoryPath)) {
            log.warn("[验证监控目录] 路径不能为空");
            return false;
        }

        try {
            File dirFile = new File(directoryPath);

            // 校验存在性
            if (!dirFile.exists()) {
                log.warn("[验证监控目录] 路径不存在: {}", directoryPath);
                return false;
            }

            // 校验是目录
            if (!dirFile.isDirectory()) {
                log.warn("[验证监控目录] 不是目录: {}", directoryPath);
                return false;
            }

            // 校验可读取
            if (!dirFile.canRead()) {
                log.warn("[验证监控目录] 没有读取权限: {}", directoryPath);
                return false;
            }

            log.debug("[验证监控目录] 验证通过: {}", directoryPath);
            return true;

        } catch (Exception e) {
            log.error("[验证监控目录] 验证异常: {}", directoryPath, e);
            return false;
        }
    }
}
