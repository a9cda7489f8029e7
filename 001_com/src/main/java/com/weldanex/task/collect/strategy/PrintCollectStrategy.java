/*
 * Runs one print-collection subtask. It marks the subtask as processing and validates and fills
 * the business data. It then gets an OFD product in one of two ways: archive-only mode reuses a
 * sync product already carried in the context, and otherwise the print engine router is called.
 * Engine output with bytes but no URL is written under a dated folder of the configured result
 * directory, and the OfdProcessResult is handed to IndexReporter. The reporter's outcome decides
 * whether the subtask is marked successful or failed. When a context exists, each exit past the
 * status update refreshes the parent task's progress, exceptions included.
 */
package com.weldanex.task.collect.strategy;

import cn.hutool.core.util.StrUtil;

import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.collect.context.CollectResult;
import com.weldanex.task.collect.processor.OfdProcessResult;
import com.weldanex.task.collect.report.IndexReporter;
import com.weldanex.task.convert.entity.BusinessLineEntity;
import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.enums.TaskStatus;
import com.weldanex.task.convert.service.IBusinessLineService;
import com.weldanex.task.convert.service.ITemplateService;
import com.weldanex.task.enums.CollectMode;
import com.weldanex.task.print.util.PrintDataDefaults;
import com.weldanex.task.service.TaskManagementService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 套打采集策略实现
 *
 * <p>套打产出 OFD（或复用同步产物），由 {@link IndexReporter} 上报档案元数据。</p>
 *
 */
@Slf4j
@Component
public class PrintCollectStrategy implements CollectStrategy {

    /** 任务管理服务（延迟注入） */
    @Autowired
    @Lazy
    private TaskManagementService taskManagementService;

    private final ITemplateService templateService;
    private final IBusinessLineService businessLineService;
    /**
     * Produces the OFD in direct-print mode; its result may carry a URL, raw bytes, or both.
     */
    private final com.weldanex.task.print.engine.OfdPrintEngineRouter printEngineRouter;
    private final PrintDataDefaults printDataDefaults;
    private final IndexReporter indexReporter;

    /**
     * 结果文件落盘目录
     * <p>套打产物（SC_OFDDev 返回的 OFD 字节流）在无 URL 时落盘到此目录；
     * 路径为应用工作目录下的相对路径。</p>
     */
    @Value("${print.result-dir:./data/print-results}")
    private String resultDir;

    public PrintCollectStrategy(final ITemplateService templateService,
                                final IBusinessLineService businessLineService,
                                final com.weldanex.task.print.engine.OfdPrintEngineRouter printEngineRouter,
                                final PrintDataDefaults printDataDefaults,
                                final IndexReporter indexReporter) {
        this.templateService = templateService;
        this.businessLineService = businessLineService;
        this.printEngineRouter = printEngineRouter;
        this.printDataDefaults = printDataDefaults;
        this.indexReporter = indexReporter;
    }

    /**
     * 返回采集模式 - PRINT（套打采集）
     *
     * @return CollectMode.PRINT
     */
    @Override
    public CollectMode getCollectMode() {
        return CollectMode.PRINT;
    }

    /**
     * 执行套打采集
     *
     * <p>流程：
     * <ol>
     *   <li>更新子任务状态为处理中</li>
     *   <li>准备数据（补充默认值，按需从业务线获取orgId）</li>
     *   <li>获取模板实体</li>
     *   <li>复用同步产物或调用套打引擎生成结果</li>
     *   <li>调用 {@link IndexReporter} 上报档案元数据</li>
     *   <li>更新子任务状态</li>
     * </ol>
     *
     * @param context 采集上下文（包含模板ID、业务线ID、业务数据等）
     * @return 采集结果，包含成功/失败状态及结果文件信息
     */
    @Override
    public CollectResult collect(CollectContext context) {
        // A null context only gets this far: the logged values become null, prepareData then
        // throws a NullPointerException, and the catch records the failure without a parent
        // progress refresh.
        String taskId = context != null ? context.getTaskId() : null;
        log.info("[套打采集] 开始处理: taskId={}, templateId={}, businessLineId={}, processType={}",
            taskId,
            context != null ? context.getTemplateId() : null,
            context != null ? context.getBusinessLineId() : null,
            context != null && context.getProcessType() != null ? context.getProcessType().getCode() : null);

        // 1. 更新子任务状态为处理中
        taskManagementService.updateTaskStatus(taskId, TaskStatus.PROCESSING);

        // The status update sits outside the try, so an exception from it reaches the caller and
        // no failure status is recorded.
        try {
            // prepareData may replace the business data map and set orgId and businessLineType on
            // the context, so the engine call below sees the enriched values; its
            // IllegalArgumentExceptions land in the catch block.
            prepareData(context);

            // The template is fetched again for the engine call; prepareData already rejected a
            // missing one, so this branch fires only if this second lookup returns null.
            TemplateEntity template = templateService.getById(context.getTemplateId());
            if (template == null) {
                return failAndUpdate(context, taskId,
                    "模板不存在: templateId=" + context.getTemplateId());
            }

            // 2. 获取或生成 OFD 产物
            //    - 仅归档：复用上下文中已有的同步产物
            //    - 直接套打：调用套打引擎生成
            OfdProcessResult processResult;
            // Boolean.TRUE.equals treats a null archiveOnly flag as false, which makes direct
            // printing the default.
            if (Boolean.TRUE.equals(context.getArchiveOnly())) {
                processResult = reuseSyncProduct(context, taskId);
                // A reuse with a blank archiveFileUrl comes back as a fail result with its own
                // message, which gets prefixed here.
                if (processResult == null || !processResult.isSuccess()) {
                    String errMsg = processResult != null ? processResult.getErrorMessage() : "同步产物为空";
                    return failAndUpdate(context, taskId, "同步产物复用失败: " + errMsg);
                }
            } else {
                com.weldanex.task.print.engine.OfdPrintResult printResult =
                    printEngineRouter.print(template, context.getBusinessLineId(),
                        context.getBusinessData(), context.getFileName(), false);
                if (printResult == null || !printResult.isSuccess()) {
                    String errMsg = printResult != null ? printResult.getErrorMessage() : "套打结果为空";
                    log.error("[套打采集] 生成失败: taskId={}, error={}", taskId, errMsg);
                    return failAndUpdate(context, taskId, "套打生成失败: " + errMsg);
                }
                // Both branches end with an OfdProcessResult, so IndexReporter sees the same type
                // however the product was obtained.
                processResult = toProcessResult(printResult);
            }

            // 3. 上报档案元数据
            CollectResult reportResult = indexReporter.report(context, processResult);

            // 4. 更新子任务状态
            if (reportResult.isSuccess()) {
                // For engine output without a URL, the stored URL is the absolute local path
                // written by saveResultFile.
                taskManagementService.updateTaskSuccess(taskId,
                    processResult.getResultFileUrl(),
                    processResult.getResultFileUrl(), // resultFilePath 与 fileUrl 一致
                    processResult.getResultFileName(),
                    processResult.getResultFileSize());
                log.info("[套打采集] 完成: taskId={}, docId={}, resultFile={}",
                    taskId, reportResult.getDocId(), processResult.getResultFileUrl());
            } else {
                // On a report failure the subtask is marked failed, but the reporter's own result
                // is returned, not a new fail result.
                taskManagementService.updateTaskFailed(taskId, reportResult.getErrorMessage());
                log.error("[套打采集] 上报失败: taskId={}, error={}", taskId, reportResult.getErrorMessage());
            }

            // The refresh runs after either outcome, so the parent task reflects this subtask's
            // final status.
            taskManagementService.refreshMainTaskProgress(context.getMainTaskId());
            return reportResult;
        } catch (Exception e) {
            // Any exception becomes a failed subtask with its message appended, including the
            // IllegalArgumentException from prepareData and the RuntimeException from
            // saveResultFile.
            log.error("[套打采集] 处理异常: taskId={}", taskId, e);
            return failAndUpdate(context, taskId, "套打采集异常: " + e.getMessage());
        }
    }

    /**
     * 将 {@link com.weldanex.task.print.engine.OfdPrintResult} 统一转换为
     * {@link OfdProcessResult}（采集主流程只认 OfdProcessResult）。
     * <p>有 URL 时直接复用；无 URL 但有字节内容时先落盘，返回本地绝对路径。</p>
     */
    private OfdProcessResult toProcessResult(com.weldanex.task.print.engine.OfdPrintResult printResult) {
        // fileUrl and storageType are held in locals so the bytes-only branch can override them
        // without touching printResult.
        String fileUrl = printResult.getResultFileUrl();
        String storageType = printResult.getStorageType();
        // Without an engine file name one is built from the second-resolution time plus a random
        // suffix, e.g. print_20240101120000_<suffix>.ofd, so results within the same second get
        // distinct names.
        String fileName = StrUtil.isNotBlank(printResult.getFileName()) ? printResult.getFileName()
            : "print_" + LocalDateTime.now().format(TS) + "_" + UUID.randomUUID().toString().replace("-", "") + ".ofd";

        // Bytes are written to disk only when the engine gave non-empty content and no URL; when a
        // URL is present, any bytes are left unused.
        if (printResult.getFileBytes() != null && printResult.getFileBytes().length > 0 && StrUtil.isBlank(fileUrl)) {
            fileUrl = saveResultFile(printResult.getFileBytes(), fileName);
            // storageType is forced to local because the URL now points at this host's disk.
            storageType = "local";
            log.info("[套打采集] SC_OFDDev 结果落盘: path={}, size={}bytes", fileUrl, printResult.getFileBytes().length);
        }
        // A null storageType falls back to local, and the size is the engine's reported file size,
        // not the byte array length.
        return OfdProcessResult.ok(storageType != null ? storageType : "local",
            fileUrl, fileName, printResult.getFileSize(), null,
            printResult.getSm4KeyHex(), printResult.getSm3Hash());
    }

    /**
     * Second-resolution timestamp for generated file names; DateTimeFormatter is immutable and
     * thread-safe, so one shared instance serves concurrent calls.
     */
    private static final java.time.format.DateTimeFormatter TS =
        java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * 归档联动：复用上下文中已有的同步产物，转为 OfdProcessResult 直送归档。
     * <p>产物字段（来自 CollectContext.archiveFile*）：
     * <ul>
     *   <li>archiveStorageType：存储类型，为空时按 local</li>
     *   <li>archiveFileUrl：产物路径，为空时失败</li>
     *   <li>archiveFileName：结果文件名，为空时按时间戳生成</li>
     *   <li>archiveFileSize：结果字节数</li>
     * </ul>
     */
    private OfdProcessResult reuseSyncProduct(CollectContext context, String taskId) {
        // Only the URL is mandatory: blank storage type and file name get defaults below, while
        // size, SM4 key and SM3 hash pass through as given.
        if (StrUtil.isBlank(context.getArchiveFileUrl())) {
            log.error("[套打采集] 同步产物缺失: taskId={}", taskId);
            return OfdProcessResult.fail("同步产物缺失（archiveFileUrl为空）");
        }
        log.info("[套打采集] 复用同步产物归档: taskId={}, fileUrl={}, fileName={}",
            taskId, context.getArchiveFileUrl(), context.getArchiveFileName());
        // The fallback name has no random suffix, e.g. print_20240101120000.ofd; no file is
        // written here, so the name is only recorded, not used as a path.
        return OfdProcessResult.ok(
            StrUtil.isNotBlank(context.getArchiveStorageType()) ? context.getArchiveStorageType() : "local",
            context.getArchiveFileUrl(),
            StrUtil.isNotBlank(context.getArchiveFileName()) ? context.getArchiveFileName()
                : "print_" + LocalDateTime.now().format(TS) + ".ofd",
            context.getArchiveFileSize(),
            null,
            context.getArchiveSm4KeyHex(),
            context.getArchiveSm3Hash());
    }

    /**
     * 准备业务数据
     *
     * <p>校验业务数据与模板，并按模板补充默认值。</p>
     * <p>orgId 获取：
     * <ul>
     *   <li>如果context已有orgId，直接使用</li>
     *   <li>否则通过业务线ID查数据库获取</li>
     * </ul>
     * </p>
     *
     * @param context 采集上下文
     * @throws IllegalArgumentException 如果业务数据为空、templateId为空、模板不存在或orgId获取失败
     */
    private void prepareData(CollectContext context) {
        Map<String, Object> data = context.getBusinessData();
        // Null and empty maps are both rejected before any database lookup.
        if (data == null || data.isEmpty()) {
            throw new IllegalArgumentException("业务数据不能为空");
        }

        if (context.getTemplateId() == null) {
            throw new IllegalArgumentException("缺少必要参数: templateId");
        }

        TemplateEntity template = templateService.getById(context.getTemplateId());
        if (template == null) {
            throw new IllegalArgumentException("模板不存在: templateId=" + context.getTemplateId());
        }
        // enrich may return a different map, so its result is written back to the context for the
        // rest of collect.
        data = printDataDefaults.enrich(template, data);
        context.setBusinessData(data);

        // orgId：context 有值就不查库；否则从业务线拿 code（作为机构编码）
        if (context.getOrgId() == null && context.getBusinessLineId() != null) {
            // Looked up only when the caller gave no orgId; a missing business line id or line
            // leaves orgId null, which triggers the rejection below.
            BusinessLineEntity line = businessLineService.getById(context.getBusinessLineId());
            if (line != null) {
                // A line whose code is null also leaves orgId null, and businessLineType is set
                // only on this path, never when the caller supplied orgId.
                context.setOrgId(line.getCode());
                // 业务线处理类型统一为「生成OFD」
                context.setBusinessLineType(BusinessLineEntity.CREATE_OFD_TYPE);
            }
        }

        if (context.getOrgId() == null) {
            // 无 orgId → 档案缺医院维度不可检索，直接拒绝
            throw new IllegalArgumentException("机构编码不能为空（业务线未配置code或未传orgId），医院维度不可检索");
        }

        log.info("[套打采集] 数据准备完成: taskId={}, templateId={}, dataFieldCount={}, orgId={}",
            context.getTaskId(), context.getTemplateId(), data.size(), context.getOrgId());
    }

    /**
     * 将生成的结果文件保存到本地磁盘
     *
     * <p>落盘路径：{resultDir}/yyyyMMdd/{fileName}</p>
     *
     * @param bytes    文件字节内容
     * @param fileName 结果文件名
     * @return 产物的本地绝对路径
     * @throws RuntimeException 文件保存失败时抛出
     */
    private String saveResultFile(byte[] bytes, String fileName) {
        try {
            // 1. 按日期构造子目录（yyyyMMdd）
            String datePath = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            // The relative resultDir resolves against the working directory and is normalized so
            // the containment check compares clean paths, e.g. ./data/print-results on 20240101
            // gives <cwd>/data/print-results/20240101.
            Path dir = Paths.get(resultDir).toAbsolutePath().normalize().resolve(datePath);
            // createDirectories also succeeds when the folder already exists, so later writes on
            // the same day reuse it.
            Files.createDirectories(dir);

            // 2. 写入字节流（覆盖同名文件）
            Path fullPath = dir.resolve(fileName).normalize();
            // Rejects names that leave the dated folder after normalization, such as ../x.ofd, or
            // that resolve to the folder itself, such as a single dot; the IOException is
            // rewrapped below.
            if (!fullPath.startsWith(dir) || fullPath.equals(dir)) {
                throw new IOException("结果文件名无效: " + fileName);
            }
            // Files.write with default options creates or truncates, so an existing file with the
            // same name is overwritten.
            Files.write(fullPath, bytes);
            return fullPath.toString();
        } catch (IOException e) {
            log.error("[套打采集] 结果文件保存失败: fileName={}", fileName, e);
            // Wrapping in RuntimeException lets the failure propagate out of toProcessResult into
            // the catch block of collect.
            throw new RuntimeException("结果文件保存失败: " + e.getMessage(), e);
        }
    }

    /**
     * 更新任务为失败状态并返回失败结果（套打采集的统一失败处理）
     *
     * @param context      采集上下文（可为null，此时不刷新父任务进度）
     * @param taskId       当前子任务ID
     * @param errorMessage 错误信息
     * @return 失败结果
     */
    private CollectResult failAndUpdate(CollectContext context, String taskId, String errorMessage) {
        // taskId is null when context is null, yet the failure update is still attempted, while
        // the parent refresh is skipped.
        taskManagementService.updateTaskFailed(taskId, errorMessage);
        if (context != null) {
            taskManagementService.refreshMainTaskProgress(context.getMainTaskId());
        }
        return CollectResult.fail(errorMessage);
    }
}
