package com.weldanex.task.monitor;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.task.collect.strategy.CollectStrategyRegistry;
import com.weldanex.task.convert.entity.MonitorDirectoryEntity;
import com.weldanex.task.convert.mapper.MonitorDirectoryMapper;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 目录监控管理器 - 基于Apache Commons IO FileAlterationMonitor
 * <p>
 * 管理多个目录的监控实例，每个目录独立心跳检测：
 * <ul>
 *   <li>心跳间隔：30秒</li>
 *   <li>每个 FileAlterationMonitor 实例对应一个监控目录</li>
 *   <li>新文件创建事件触发后交给 DirectoryFileHandler 处理</li>
 * </ul>
 * </p>
 * <p>
 * 兜底扫描机制：
 * <ul>
 *   <li>启动监控时，自动扫描目录中已有文件并处理</li>
 *   <li>心跳扫描（30秒/次）通过 FileAlterationMonitor 内置机制实现</li>
 * </ul>
 * </p>
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class DirectoryWatchManager {

    /**
     * Loads one directory row by id in startWatch and the list of enabled rows in
     * startAllEnabledDirectories; every start re-reads the row, so configuration is never cached
     * between starts.
     */
    private final MonitorDirectoryMapper monitorDirectoryMapper;
    private final CollectStrategyRegistry strategyRegistry;
    /**
     * A single handler instance is shared by every directory's listener and by the startup scan,
     * so it can be called from several polling threads and from the startup thread at once.
     */
    private final DirectoryFileHandler fileHandler;

    /** 心跳间隔时间（毫秒） */
    private static final long SCAN_INTERVAL_MS = 30_000L;

    /** 活跃的监控实例缓存：key=directoryId, value=FileAlterationMonitor */
    private final Map<Long, FileAlterationMonitor> activeMonitors = new ConcurrentHashMap<>();

    /**
     * 启动指定目录的监控
     * <p>
     * 流程：配置校验 → 目录存在性校验 → 创建 Observer → 添加监听器 →
     *       创建 Monitor（轮询间隔30s）→ 启动 → 加入活跃缓存
     * </p>
     *
     * @param directoryId 监控目录ID
     */
    public void startWatch(Long directoryId) {
        // 1. 防重复启动
        if (activeMonitors.containsKey(directoryId)) {
            // Only monitors that started successfully are put into activeMonitors, so a start that
            // returned early or failed leaves no entry and can simply be retried later.
            log.warn("[目录监控] 监控已启动，跳过重复启动: directoryId={}", directoryId);
            return;
        }
        log.info("[目录监控] 开始启动监控流程: directoryId={}", directoryId);

        // 2. 查询目录配置
        MonitorDirectoryEntity directory = monitorDirectoryMapper.selectById(directoryId);
        // A missing row ends the start without creating any monitor or cache entry.
        if (directory == null) {
            log.warn("[目录监控] 目录记录不存在，无法启动: directoryId={}", directoryId);
            return;
        }

        // 3. 配置校验：是否启用
        if (!directory.isEffectivelyEnabled()) {
            // The enabled and status values are logged only for diagnosis; the decision itself
            // comes from isEffectivelyEnabled on the entity.
            log.warn("[目录监控] 目录未启用(enabled={}, status={})，无法启动: directoryId={}, path={}",
                    directory.getEnabled(), directory.getStatus(), directoryId, directory.getDirectoryPath());
            return;
        }
        log.info("[目录监控] 目录配置校验通过: directoryId={}, path={}, filePattern={}, processType={}",
                directoryId, directory.getDirectoryPath(), directory.getFilePattern(), directory.getProcessType());

        // 4. 目录存在性校验
        File watchDir = new File(directory.getDirectoryPath());
        // A regular file at the configured path is rejected here instead of letting
        // createDirectories fail on it below.
        if (watchDir.exists() && !watchDir.isDirectory()) {
            log.error("[目录监控] 路径已存在但不是目录，无法启动: path={}", directory.getDirectoryPath());
            return;
        }
        if (!watchDir.exists()) {
            // 目录不存在时尝试自动创建
            try {
                // createDirectories also creates any missing parent directories and does nothing
                // if the directory already exists.
                Files.createDirectories(watchDir.toPath());
                log.info("[目录监控] 监控目录不存在，已自动创建: path={}", directory.getDirectoryPath());
            } catch (Exception e) {
                log.error("[目录监控] 监控目录不存在且自动创建失败: path={}", directory.getDirectoryPath(), e);
                return;
            }
        }
        // Checked again after the creation attempt, since the path must be a real directory before
        // an observer is bound to it.
        if (!watchDir.isDirectory()) {
            log.error("[目录监控] 目录路径无效，无法启动: path={}", directory.getDirectoryPath());
            return;
        }

        // Any failure before the put leaves nothing cached and no running monitor registered under
        // this id.
        try {
            // 5. 创建文件变更观察者（绑定监控目录）
            FileAlterationObserver observer = new FileAlterationObserver(watchDir);

            // 6. 添加文件变更监听器（捕获新文件创建事件）
            observer.addListener(new DirectoryFileAlterationListener(directory, fileHandler));

            // 7. 创建 FileAlterationMonitor（心跳间隔30000ms = 30s）
            FileAlterationMonitor monitor = new FileAlterationMonitor(SCAN_INTERVAL_MS);
            // Each monitor carries exactly one observer, so stopping a monitor stops watching
            // exactly one directory.
            monitor.addObserver(observer);

            // 8. 启动监控（后台线程定期执行 checkAndNotify 扫描变更）
            monitor.start();

            // 9. 加入活跃实例缓存
            activeMonitors.put(directoryId, monitor);
            // Starting the monitor initializes the observer with the directory's current contents,
            // so files already present are never reported as creations; the scan below is what
            // picks them up.
            log.info("[目录监控] 监控启动成功: directoryId={}, path={}, scanInterval={}ms",
                    directoryId, directory.getDirectoryPath(), SCAN_INTERVAL_MS);

            // 10. 兜底扫描：启动后立即扫描一次目录中已有文件
            scanExistingFiles(watchDir, directory);

        } catch (Exception e) {
            // If the exception comes from the startup scan, the monitor is already cached and
            // keeps polling; only failures before the put leave the directory unwatched.
            log.error("[目录监控] 启动监控异常: directoryId={}, path={}",
                    directoryId, directory.getDirectoryPath(), e);
        }
    }

    /**
     * 扫描目录中已有文件，逐一交给 DirectoryFileHandler 处理
     * <p>
     * 扫描规则：
     * <ul>
     *   <li>仅处理文件（跳过子目录）</li>
     *   <li>跳过 .json 后缀文件</li>
     *   <li>按 filePattern 过滤匹配</li>
     * </ul>
     * 单个文件处理失败不影响后续文件。
     * </p>
     *
     * @param watchDir  监控目录实例
     * @param directory 监控目录配置实体
     */
    private void scanExistingFiles(File watchDir, MonitorDirectoryEntity directory) {
        // The File::isFile filter drops subdirectories; listFiles returns null when the path
        // cannot be listed, which is handled the same as an empty directory.
        File[] existingFiles = watchDir.listFiles(File::isFile);
        if (existingFiles == null || existingFiles.length == 0) {
            log.info("[目录监控] 启动扫描完成，目录中无已有文件: directoryId={}, path={}",
                    directory.getId(), directory.getDirectoryPath());
            return;
        }

        log.info("[目录监控] 开始扫描已有文件: directoryId={}, path={}, 总文件数={}",
                directory.getId(), directory.getDirectoryPath(), existingFiles.length);

        // Files that pass both filters but whose handler call throws count as neither processed
        // nor skipped. For example, 5 files with 1 .json, 1 mismatch and 1 handler failure log
        // total 5, processed 2, skipped 2.
        int processedCount = 0;
        int skippedCount = 0;
        for (File file : existingFiles) {
            String fileName = file.getName();

            // 跳过 .json 后缀的文件
            if (fileName.endsWith(".json") || fileName.endsWith(".JSON")) {
                log.debug("[目录监控] 启动扫描跳过.json文件: file={}", fileName);
                skippedCount++;
                continue;
            }

            // 文件名模式匹配
            if (!matchPattern(fileName, directory.getFilePattern())) {
                log.debug("[目录监控] 启动扫描跳过不匹配文件: file={}, pattern={}", fileName, directory.getFilePattern());
                skippedCount++;
                continue;
            }

            log.info("[目录监控] 启动扫描发现待处理文件: file={}, size={}bytes", fileName, file.length());
            try {
                // Runs on the thread that called startWatch, so a slow handler delays the return
                // of startWatch and, at startup, the next directory in the loop.
                fileHandler.handleNewFile(file, directory);
                processedCount++;
            } catch (Exception e) {
                // 单个文件处理失败不影响后续文件的处理
                log.error("[目录监控] 启动扫描处理文件异常: file={}", fileName, e);
            }
        }

        log.info("[目录监控] 启动扫描完成: directoryId={}, 总文件数={}, 已处理={}, 跳过={}",
                directory.getId(), existingFiles.length, processedCount, skippedCount);
    }

    /**
     * 停止指定目录的监控
     * <p>
     * 停止 FileAlterationMonitor 并从活跃缓存中移除。
     * </p>
     *
     * @param directoryId 监控目录ID
     */
    public void stopWatch(Long directoryId) {
        // The entry is removed before stopping, so isWatching turns false and a later startWatch
        // can proceed even if stop throws.
        FileAlterationMonitor monitor = activeMonitors.remove(directoryId);
        if (monitor != null) {
            try {
                // A stop failure is only logged; the entry is already gone, so the manager no
                // longer tracks this monitor.
                monitor.stop();
                log.info("[目录监控] 停止监控成功: directoryId={}", directoryId);
            } catch (Exception e) {
                log.error("[目录监控] 停止监控异常: directoryId={}", directoryId, e);
            }
        } else {
            log.warn("[目录监控] 停止监控未找到运行中的监控实例: directoryId={}", directoryId);
        }
    }

    /**
     * 重启指定目录的监控
     * <p>
     * 先停止再重新启动。
     * </p>
     *
     * @param directoryId 监控目录ID
     */
    public void restartWatch(Long directoryId) {
        log.info("[目录监控] 开始重启监控: directoryId={}", directoryId);
        // startWatch re-reads the row, so changes to path or pattern take effect on restart, and a
        // directory that is now disabled stays stopped.
        stopWatch(directoryId);
        startWatch(directoryId);
    }

    /**
     * 检查指定目录是否正在被监控
     *
     * @param directoryId 监控目录ID
     * @return true=监控中
     */
    public boolean isWatching(Long directoryId) {
        // True from a successful startWatch until stopWatch or stopAll removes the entry.
        return activeMonitors.containsKey(directoryId);
    }

    /**
     * 启动所有已启用的目录监控
     * <p>
     * 启动所有 enabled=true AND status=STATUS_NORMAL 的目录监控。
     * </p>
     */
    @EventListener(ApplicationReadyEvent.class)
    public void startAllEnabledDirectories() {
        log.info("[目录监控] 开始启动所有已启用的目录监控");
        // The database filter picks candidates; startWatch still applies its own
        // isEffectivelyEnabled check to each one.
        try {
            // 查询所有 enabled=true 且 status=STATUS_NORMAL 的目录
            List<MonitorDirectoryEntity> directories = monitorDirectoryMapper.selectList(
                    new LambdaQueryWrapper<MonitorDirectoryEntity>()
                            .eq(MonitorDirectoryEntity::getEnabled, true)
                            .eq(MonitorDirectoryEntity::getStatus, MonitorDirectoryEntity.STATUS_NORMAL));

            log.info("[目录监控] 查询到已启用目录数量: count={}", directories.size());

            // 逐一启动每个目录的监控
            for (MonitorDirectoryEntity dir : directories) {
                // startWatch returns normally on its own validation failures and catches start
                // errors, so one bad directory does not prevent the rest from starting; ids
                // already being watched are skipped.
                startWatch(dir.getId());
            }

            log.info("[目录监控] 所有已启用目录监控启动完毕");
        } catch (Exception e) {
            // Reached mainly when the query itself fails, in which case no directory is started.
            log.error("[目录监控] 启动所有目录监控失败", e);
        }
    }

    /**
     * 系统关闭时停止所有监控
     * <p>
     * 通过 Spring @PreDestroy，确保应用关闭时所有 FileAlterationMonitor 实例被停止。
     * </p>
     */
    @PreDestroy
    public void stopAll() {
        log.info("[目录监控] 开始停止所有目录监控, 当前活跃数量: count={}", activeMonitors.size());
        // Each monitor is stopped in its own try block so one failing stop does not leave the
        // remaining monitors running.
        for (Map.Entry<Long, FileAlterationMonitor> entry : activeMonitors.entrySet()) {
            try {
                entry.getValue().stop();
                log.info("[目录监控] 停止监控成功: directoryId={}", entry.getKey());
            } catch (Exception e) {
                log.error("[目录监控] 停止监控异常: directoryId={}", entry.getKey(), e);
            }
        }
        // Cleared only after every stop attempt, including failed ones, so afterwards no directory
        // reports as watched.
        activeMonitors.clear();
        log.info("[目录监控] 所有目录监控已停止");
    }

    /**
     * 文件名模式匹配
     * <p>
     * 支持的模式：
     * <ul>
     *   <li>*.xxx - 匹配指定扩展名的文件</li>
     *   <li>精确文件名匹配</li>
     *   <li>* - 匹配所有文件</li>
     *   <li>null/空 - 匹配所有文件</li>
     * </ul>
     * </p>
     *
     * @param fileName    文件名
     * @param filePattern 文件名模式
     * @return true=匹配
     */
    static boolean matchPattern(String fileName, String filePattern) {
        // Null, empty and "*" all accept every file name.
        if (filePattern == null || filePattern.isEmpty() || "*".equals(filePattern)) {
            return true;
        }

        // *.xxx 扩展名匹配
        if (filePattern.startsWith("*.")) {
            // "*.csv" gives ext "csv", and both sides are lowercased, so "Report.CSV" matches;
            // "*.tar.gz" gives "tar.gz". Other wildcard forms such as "a*.csv" fall through to the
            // exact, case-sensitive comparison below.
            String ext = filePattern.substring(2);
            return fileName.toLowerCase().endsWith("." + ext.toLowerCase());
        }

        // 精确文件名匹配
        return fileName.equals(filePattern);
    }

    // ==================== 内部类 ====================

    /**
     * 目录文件变更监听器（内部类）
     * <p>
     * 捕获新文件创建事件，交给文件处理器处理。
     * </p>
     */
    private static class DirectoryFileAlterationListener extends FileAlterationListenerAdaptor {

        /**
         * The entity is captured when the monitor starts, so later edits to the row are not seen
         * until restartWatch builds a new listener.
         */
        private final MonitorDirectoryEntity directory;
        private final DirectoryFileHandler handler;

        DirectoryFileAlterationListener(MonitorDirectoryEntity directory, DirectoryFileHandler handler) {
            this.directory = directory;
            this.handler = handler;
        }

        /**
         * 文件创建事件回调
         * <p>
         * 仅处理新文件创建（CREATE事件），不处理文件编辑/修改。
         * </p>
         *
         * @param file 新创建的文件
         */
        @Override
        public void onFileCreate(File file) {
            // Runs on the monitor's polling thread; an exception thrown by handleNewFile is
            // caught and logged here so polling continues.
            String fileName = file.getName();
            // The filtering below follows the same order and rules as scanExistingFiles, so live
            // events and the startup scan accept the same files.
            log.info("[目录监控] 检测到文件创建事件: file={}, directoryId={}, path={}",
                    fileName, directory.getId(), directory.getDirectoryPath());

            // 跳过.json后缀的文件
            if (fileName.endsWith(".json") || fileName.endsWith(".JSON")) {
                log.debug("[目录监控] 跳过.json业务数据文件: file={}", fileName);
                return;
            }

            // 匹配文件名模式进行过滤
            if (!matchPattern(fileName, directory.getFilePattern())) {
                log.debug("[目录监控] 文件不匹配模式，跳过: file={}, pattern={}",
                        fileName, directory.getFilePattern());
                return;
            }

            log.info("[目录监控] 文件匹配成功，开始处理: file={}, pattern={}", fileName, directory.getFilePattern());

            // 交给文件处理器处理
            try {
                // The handler runs on this directory's polling thread, so a slow call delays the
                // next check of this directory until it returns.
                handler.handleNewFile(file, directory);
            } catch (Exception e) {
                log.error("[目录监控] 处理新建文件异常: file={}, directoryId={}", fileName, directory.getId(), e);
            }
        }

        /**
         * 文件变更事件回调（仅记录日志）
         *
         * @param file 变更的文件
         */
        @Override
        public void onFileChange(File file) {
            // Modifications are only logged, so a file that changes after its creation event is
            // not handled again.
            log.info("[目录监控] 检测到文件变更事件: file={}, directoryId={}",
                    file.getName(), directory.getId());
        }

        /**
         * 文件删除事件回调（仅记录日志）
         *
         * @param file 被删除的文件
         */
        @Override
        public void onFileDelete(File file) {
            // Deletions are only logged; nothing is undone for a file that was already handled.
            log.info("[目录监控] 检测到文件删除事件: file={}, directoryId={}",
                    file.getName(), directory.getId());
        }
    }
}
