/*
 * Turns one newly found file from a monitored directory into a task run. It reads the file as
 * Base64 and maps the directory's processType string to a ProcessType and a sub-task type. It then
 * reuses or creates a PROCESSING MONITOR main task for that directory and bizType, and builds a
 * CollectContext. Through TaskManagementService it creates a sub-task and executes it. Finally it
 * moves the source into the output directory's done or failed folder. Every failure path ends in a
 * move to failed, and a failed move is only logged, so handleNewFile never throws past its catch.
 */
package com.weldanex.task.monitor;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.collect.strategy.CollectStrategyRegistry;
import com.weldanex.task.convert.entity.MonitorDirectoryEntity;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.enums.TaskStatus;
import com.weldanex.task.convert.enums.TaskType;
import com.weldanex.task.convert.mapper.TaskMapper;
import com.weldanex.task.enums.CollectMode;
import com.weldanex.task.enums.ProcessType;
import com.weldanex.task.service.TaskManagementService;
import com.weldanex.task.util.FileTypeUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 目录文件处理器
 * 核心流程：创建主任务→创建子任务→执行子任务
 */
@Component
public class DirectoryFileHandler {

    private static final Logger log = LoggerFactory.getLogger(DirectoryFileHandler.class);

    private final CollectStrategyRegistry strategyRegistry;
    private final TaskManagementService taskManagementService;
    private final TaskMapper taskMapper;

    public DirectoryFileHandler(CollectStrategyRegistry strategyRegistry,
                                TaskManagementService taskManagementService,
                                TaskMapper taskMapper) {
        this.strategyRegistry = strategyRegistry;
        this.taskManagementService = taskManagementService;
        this.taskMapper = taskMapper;
    }

    /**
     * 处理新发现的文件：读取文件转Base64→创建主任务→创建子任务→执行子任务
     *
     * @param file 待处理的源文件
     * @param directory 对应的目录配置
     */
    public void handleNewFile(File file, MonitorDirectoryEntity directory) {
        // The absolute path goes into the context as sourceFilePath and into the error log, while
        // the bare name is used for format detection and logging.
        String filePath = file.getAbsolutePath();
        String fileName = file.getName();

        log.info("[目录文件处理] 开始处理文件: file={}, size={}bytes, directoryId={}, directoryName={}, processType={}",
                fileName, file.length(), directory.getId(), directory.getDirectoryName(), directory.getProcessType());

        try {
            // 1. 读取文件内容转Base64
            String sourceFileBase64 = readFileAsBase64(file);
            // readFileAsBase64 reports an IOException as null rather than throwing, so unreadable
            // files are handled in this branch instead of the catch below; both paths move the
            // file to failed.
            if (sourceFileBase64 == null) {
                log.error("[目录文件处理] 读取文件为Base64失败，跳过处理: file={}", fileName);
                moveFile(file, directory, false);
                return;
            }

            // 2. 确定处理类型和业务类型
            ProcessType processType;
            // The string is compared constant-first, so a null or unknown processType falls
            // through to CONVERT. For example, "html" gives HTML, "generate" gives TEMPLATE, and
            // "pdf" or null gives CONVERT.
            if ("html".equals(directory.getProcessType())) {
                processType = ProcessType.HTML;
            } else if ("generate".equals(directory.getProcessType())) {
                processType = ProcessType.TEMPLATE;
            } else {
                processType = ProcessType.CONVERT;
            }
            // bizType is the key for main-task reuse, so HTML, TEMPLATE and CONVERT files from the
            // same directory collect under separate main tasks.
            String bizType = processType.getCode();

            log.info("[目录文件处理] 解析处理类型: file={}, processType={}, bizType={}", fileName, processType, bizType);

            // 3. 查找或创建主任务
            TaskEntity mainTask = findOrCreateMainTask(directory, bizType);

            // 4. 构建CollectContext
            String resolvedFormat = FileTypeUtil.resolveFormat(fileName);
            log.info("[目录文件处理] 解析文件格式: file={}, format={}, base64Length={}",
                    fileName, resolvedFormat, sourceFileBase64.length());

            // Only HTML uses CollectMode.HTML; TEMPLATE and CONVERT both run as DIRECTORY. OCR is
            // always off for directory-fed files.
            CollectContext context = CollectContext.builder()
                    .collectMode(processType == ProcessType.HTML ? CollectMode.HTML : CollectMode.DIRECTORY)
                    .processType(processType)
                    .mainTaskId(mainTask.getTaskId())
                    .sourceFilePath(filePath)
                    .sourceFileName(fileName)
                    .sourceFileSize(file.length())
                    .sourceFileBase64(sourceFileBase64)
                    .sourceFormat(resolvedFormat)
                    .directoryId(directory.getId())
                    .businessLineId(directory.getBusinessLineId())
                    .templateId(directory.getTemplateId())
                    .enableOcr(false)
                    .build();

            // 设置htmlType
            if (processType == ProcessType.HTML) {
                // Only HTML contexts carry htmlType, set to "file" to mark content that came from
                // a file rather than another source.
                context.setHtmlType("file");
            }

            // 5. 根据处理类型确定子任务类型
            TaskType subTaskType;
            // The sub-task type mirrors processType one to one: HTML to HTML, TEMPLATE to
            // GENERATE, CONVERT to CONVERT.
            if (processType == ProcessType.HTML) {
                subTaskType = TaskType.HTML;
            } else if (processType == ProcessType.TEMPLATE) {
                subTaskType = TaskType.GENERATE;
            } else {
                subTaskType = TaskType.CONVERT;
            }

            // 6. 创建子任务
            log.info("[目录文件处理] 创建子任务: file={}, mainTaskId={}, subTaskType={}",
                    fileName, mainTask.getTaskId(), subTaskType);
            // The same context object is passed to both createSubTask and executeSubTask. If
            // either call throws, the catch moves the file to failed even though a sub-task may
            // already exist.
            TaskEntity subTask = taskManagementService.createSubTask(mainTask.getTaskId(), subTaskType, context);
            log.info("[目录文件处理] 子任务创建成功: file={}, subTaskId={}", fileName, subTask.getTaskId());

            // 7. 执行子任务
            taskManagementService.executeSubTask(subTask.getTaskId(), context);

            // 8. 移动源文件到 output/done
            moveFile(file, directory, true);

            log.info("[目录文件处理] 任务提交执行成功: file={}, mainTaskId={}, subTaskId={}, processType={}",
                    fileName, mainTask.getTaskId(), subTask.getTaskId(), processType);

        } catch (Exception e) {
            log.error("[目录文件处理] 处理异常: file={}, directoryId={}, path={}", fileName, directory.getId(), filePath, e);
            // Reached for any exception after the Base64 read, including failures in task lookup,
            // creation or execution. Because moveFile swallows its own errors, this cannot throw.
            moveFile(file, directory, false);
        }
    }

    /**
     * 移动源文件到 output 目录下的 done/failed 子目录。
     * 源文件移动失败不影响主流程。
     *
     * @param file 源文件
     * @param directory 目录配置
     * @param success true=处理成功(done)，false=处理失败(failed)
     */
    private void moveFile(File file, MonitorDirectoryEntity directory, boolean success) {
        // The whole body is wrapped so that no move error reaches handleNewFile; a failed move
        // leaves the file in its source location.
        try {
            String outputDirectory = directory.getOutputDirectory();
            // With no output directory configured, the file is left where it was found.
            if (!StringUtils.hasText(outputDirectory)) {
                log.debug("[目录文件处理] 未配置输出目录，跳过文件移动: file={}", file.getName());
                return;
            }

            String subDir = success ? "done" : "failed";
            // For example, output "/data/out" with success=true gives "/data/out/done";
            // createDirectories does nothing if the folder already exists.
            Path targetDir = Paths.get(outputDirectory, subDir);
            Files.createDirectories(targetDir);

            Path target = targetDir.resolve(file.getName());
            // 同名文件加时间戳前缀避免覆盖
            if (Files.exists(target)) {
                // A name clash such as "a.pdf" becomes "<currentMillis>_a.pdf". If that name also
                // exists, the move below throws and is only logged.
                target = targetDir.resolve(System.currentTimeMillis() + "_" + file.getName());
            }

            // No copy options are given, so an existing target is never overwritten.
            Files.move(file.toPath(), target);
            log.info("[目录文件处理] 源文件已移动: file={}, target={}, result={}", file.getName(), target, success ? "done" : "failed");
        } catch (Exception e) {
            log.warn("[目录文件处理] 源文件移动失败（不影响主流程）: file={}, success={}", file.getName(), success, e);
        }
    }

    /**
     * 查找现有进行中的主任务或新建一个
     */
    private TaskEntity findOrCreateMainTask(MonitorDirectoryEntity directory, String bizType) {
        // 查询该目录下、同bizType、进行中的监控类型主任务
        LambdaQueryWrapper<TaskEntity> wrapper = Wrappers.lambdaQuery(TaskEntity.class)
                .eq(TaskEntity::getDirectoryId, directory.getId())
                .eq(TaskEntity::getBizType, bizType)
                .eq(TaskEntity::getStatus, TaskStatus.PROCESSING.getCode())
                .eq(TaskEntity::getTaskType, TaskType.MONITOR.getCode())
                .orderByDesc(TaskEntity::getCreateTime)
                .last("LIMIT 1");

        // Matches directoryId, bizType, PROCESSING status and MONITOR type, newest first. The raw
        // "LIMIT 1" appended via last() keeps selectOne from seeing more than one row.
        TaskEntity existingTask = taskMapper.selectOne(wrapper);
        if (existingTask != null) {
            log.info("[目录文件处理] 复用已有主任务: mainTaskId={}, directoryId={}, bizType={}",
                    existingTask.getTaskId(), directory.getId(), bizType);
            return existingTask;
        }

        // 新建主任务
        Map<String, Object> extraParams = new HashMap<>();
        // directoryId and bizType are always recorded; businessLineId is added only when the
        // directory has one.
        extraParams.put("directoryId", directory.getId());
        extraParams.put("bizType", bizType);
        if (directory.getBusinessLineId() != null) {
            extraParams.put("businessLineId", directory.getBusinessLineId());
        }

        // The main task is always created as MONITOR/DIRECTORY whatever the process type. It is
        // then set to PROCESSING right away, which is what lets the query above find and reuse it
        // for later files.
        TaskEntity mainTask = taskManagementService.createMainTask(TaskType.MONITOR, CollectMode.DIRECTORY, extraParams);

        // 标记主任务为PROCESSING
        taskManagementService.updateTaskStatus(mainTask.getTaskId(), TaskStatus.PROCESSING);

        log.info("[目录文件处理] 创建新主任务: mainTaskId={}, directoryId={}, bizType={}",
                mainTask.getTaskId(), directory.getId(), bizType);
        return mainTask;
    }

    /**
     * 读取文件内容并编码为Base64字符串
     *
     * @param file 源文件
     * @return Base64编码的字符串，读取失败返回null
     */
    private String readFileAsBase64(File file) {
        try {
            // The whole file is held in memory, and the Base64 text is about 4/3 of its size; for
            // example, 10 bytes encode to 16 characters.
            byte[] fileBytes = Files.readAllBytes(file.toPath());
            String base64 = Base64.getEncoder().encodeToString(fileBytes);
            log.debug("[目录文件处理] 文件Base64编码完成: file={}, originalSize={}bytes, base64Length={}",
                    file.getName(), fileBytes.length, base64.length());
            return base64;
        } catch (IOException e) {
            log.error("[目录文件处理] 读取文件失败，无法编码为Base64: file={}, path={}", file.getName(), file.getAbsolutePath(), e);
            // Only IOException becomes null; other runtime exceptions propagate to handleNewFile's
            // catch.
            return null;
        }
    }
}
