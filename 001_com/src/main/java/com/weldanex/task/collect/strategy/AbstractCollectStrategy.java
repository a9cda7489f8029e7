/*
 * Runs one collection task from start to finish, with subclasses supplying only their mode and how
 * the context is filled. collect marks the task PROCESSING and calls prepareData. It then merges
 * the filled context into the sub-task's stored inputParams JSON and sends the context to the OFD
 * processor chosen by processType. A successful result goes on to IndexReporter. Whatever happens
 * inside the try, the task's final status is written and the main task's progress is refreshed
 * before triggerCallback runs. triggerCallback rereads that stored status to decide whether to
 * call back. The inputParams merge and the callback each catch and log their own exceptions, so
 * neither changes the collect result.
 */
package com.weldanex.task.collect.strategy;

import com.alibaba.fastjson2.JSON;
import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.collect.context.CollectResult;
import com.weldanex.task.collect.processor.OfdProcessResult;
import com.weldanex.task.collect.processor.OfdProcessor;
import com.weldanex.task.collect.processor.OfdProcessorFactory;
import com.weldanex.task.collect.report.IndexReporter;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.enums.TaskStatus;
import com.weldanex.task.convert.mapper.TaskMapper;
import com.weldanex.task.convert.service.TaskCallbackService;
import com.weldanex.task.service.TaskManagementService;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * Concrete strategies implement getCollectMode and prepareData; collect fixes the order of
 * everything else.
 */
public abstract class AbstractCollectStrategy implements CollectStrategy {

    private static final Logger log = LoggerFactory.getLogger(AbstractCollectStrategy.class);

    @Autowired
    protected OfdProcessorFactory ofdProcessorFactory;

    @Autowired
    protected IndexReporter indexReporter;

    @Autowired
    protected TaskMapper taskMapper;

    @Autowired
    @Lazy
    protected TaskManagementService taskManagementService;

    @Autowired
    protected TaskCallbackService taskCallbackService;

    @Override
    public CollectResult collect(CollectContext context) {
        String taskId = context.getTaskId();
        log.info("[采集策略] 开始处理: mode={}, taskId={}, processType={}",
                this.getCollectMode().getCode(), taskId, context.getProcessType().getCode());

        // 更新任务状态为处理中
        taskManagementService.updateTaskStatus(taskId, TaskStatus.PROCESSING);

        // The PROCESSING update sits before this try, so only the steps from here on are caught
        // and turned into a FAILED status plus callback.
        try {
            // ── 前置准备：子类提供数据字段 ──
            prepareData(context);

            // 将上下文中的业务数据持久化到 inputParams
            persistContextToInputParams(context);

            // ── 统一OFD处理：通过 OfdProcessorFactory 根据 processType 分发 ──
            OfdProcessor processor = ofdProcessorFactory.getProcessor(context.getProcessType());
            // The processor runs after prepareData and the inputParams merge, so it sees the
            // fields the subclass filled even if the merge itself failed and was only logged.
            OfdProcessResult processResult = processor.process(context);

            // 处理失败
            if (!processResult.isSuccess()) {
                log.error("[采集策略] OFD处理失败: taskId={}, error={}", taskId, processResult.getErrorMessage());
                // The "CONVERT:" prefix, together with "REPORT:" below and the bare exception
                // message in the catch, shows in the stored reason which stage failed.
                taskManagementService.updateTaskFailed(taskId, "CONVERT:" + processResult.getErrorMessage());
                taskManagementService.refreshMainTaskProgress(context.getMainTaskId());
                // The callback must come after updateTaskFailed, because triggerCallback rereads
                // the task and fires only for SUCCESS, FAILED or CANCELLED.
                triggerCallback(taskId);
                return CollectResult.fail(processResult.getErrorMessage());
            }

            // ── 统一上报：通过 IndexReporter 上报 ──
            CollectResult reportResult = indexReporter.report(context, processResult);

            if (reportResult.isSuccess()) {
                // The same result URL is passed for both of the first two URL arguments.
                taskManagementService.updateTaskSuccess(taskId,
                        processResult.getResultFileUrl(),
                        processResult.getResultFileUrl(),
                        processResult.getResultFileName(),
                        processResult.getResultFileSize());
                taskManagementService.refreshMainTaskProgress(context.getMainTaskId());
                log.info("[采集策略] 采集完成: mode={}, taskId={}, docId={}",
                        this.getCollectMode().getCode(), taskId, reportResult.getDocId());
            } else {
                // Reporting failed after the OFD step succeeded, so the task is marked failed even
                // though a result file was produced.
                taskManagementService.updateTaskFailed(taskId, "REPORT:" + reportResult.getErrorMessage());
                taskManagementService.refreshMainTaskProgress(context.getMainTaskId());
                log.error("[采集策略] 上报失败: taskId={}, error={}", taskId, reportResult.getErrorMessage());
            }

            // Shared by the success and report-failure branches, after each has written its final
            // status.
            triggerCallback(taskId);
            // The reporter's result is returned unchanged, so the caller gets its docId or its
            // error message.
            return reportResult;

        } catch (Exception e) {
            // With the exception as the last argument and no placeholder for it, SLF4J logs the
            // full stack trace.
            log.error("[采集策略] 采集异常: mode={}, taskId={}", this.getCollectMode().getCode(), taskId, e);
            // getMessage() may be null, for example for a plain NullPointerException, in which
            // case the stored reason is null and the returned message reads "采集异常: null".
            taskManagementService.updateTaskFailed(taskId, e.getMessage());
            taskManagementService.refreshMainTaskProgress(context.getMainTaskId());
            triggerCallback(taskId);
            return CollectResult.fail("采集异常: " + e.getMessage());
        }
    }

    /**
     * Loads the task fresh from the database so the decision rests on the status just persisted,
     * not on anything held in memory.
     */
    private void triggerCallback(String taskId) {
        try {
            TaskEntity task = taskMapper.selectById(taskId);
            if (task != null && task.needCallback()) {
                TaskStatus status = task.getStatusEnum();
                // A task still PROCESSING, or in any other non-final state, gets no callback, so a
                // status write that did not take effect also suppresses the callback.
                if (status == TaskStatus.SUCCESS || status == TaskStatus.FAILED || status == TaskStatus.CANCELLED) {
                    taskCallbackService.executeCallback(task);
                }
            }
        } catch (Exception e) {
            // Only the message is logged, not the stack trace, and the exception is swallowed so a
            // failing callback never alters the status or the value collect returns.
            log.warn("[采集策略] 回调执行异常（不影响主状态）: taskId={}, error={}", taskId, e.getMessage());
        }
    }

    /**
     * 准备数据（子类实现）
     * <p>
     * 各数据源自行提供数据字段到 {@link CollectContext}。
     */
    protected abstract void prepareData(CollectContext context);

    /**
     * 将上下文中的业务数据持久化回 inputParams（JSON格式）。
     * <p>
     * 只补充 inputParams 中尚不存在的键，已有的值不覆盖。
     */
    private void persistContextToInputParams(CollectContext context) {
        try {
            // A missing sub-task row simply skips the merge; nothing is created.
            TaskEntity subTask = taskMapper.selectById(context.getTaskId());
            if (subTask == null) return;

            Map<String, Object> contextData;
            // Null or empty inputParams starts an empty map; otherwise the stored text must parse
            // as a JSON object, and a parse failure lands in the catch below with nothing written.
            if (subTask.getInputParams() != null && !subTask.getInputParams().isEmpty()) {
                contextData = new HashMap<>(JSON.parseObject(subTask.getInputParams()));
            } else {
                contextData = new HashMap<>();
            }

            // Stays false when every context value is null or its key already exists, so an
            // unchanged row is never rewritten.
            boolean updated = false;

            // businessData
            if (context.getBusinessData() != null && !context.getBusinessData().isEmpty()
                    && !contextData.containsKey("businessData")) {
                contextData.put("businessData", context.getBusinessData());
                updated = true;
            }

            // 业务上下文字段
            if (context.getBusinessLineId() != null && !contextData.containsKey("businessLineId")) {
                contextData.put("businessLineId", context.getBusinessLineId());
                updated = true;
            }
            if (context.getTemplateId() != null && !contextData.containsKey("templateId")) {
                contextData.put("templateId", context.getTemplateId());
                updated = true;
            }
            if (context.getDirectoryId() != null && !contextData.containsKey("directoryId")) {
                contextData.put("directoryId", context.getDirectoryId());
                updated = true;
            }

            // OFD 输入文件
            if (context.getSourceFilePath() != null && !contextData.containsKey("sourceFilePath")) {
                contextData.put("sourceFilePath", context.getSourceFilePath());
                updated = true;
            }
            if (context.getSourceFileSize() != null && !contextData.containsKey("sourceFileSize")) {
                contextData.put("sourceFileSize", context.getSourceFileSize());
                updated = true;
            }
            if (context.getSourceTempPath() != null && !contextData.containsKey("sourceTempPath")) {
                contextData.put("sourceTempPath", context.getSourceTempPath());
                updated = true;
            }

            // 分类、业务线及源文件信息
            if (context.getCategoryCode() != null && !contextData.containsKey("categoryCode")) {
                contextData.put("categoryCode", context.getCategoryCode());
                updated = true;
            }
            if (context.getCategoryName() != null && !contextData.containsKey("categoryName")) {
                contextData.put("categoryName", context.getCategoryName());
                updated = true;
            }
            if (context.getBusinessLineCode() != null && !contextData.containsKey("businessLineCode")) {
                contextData.put("businessLineCode", context.getBusinessLineCode());
                updated = true;
            }
            if (context.getBusinessLineName() != null && !contextData.containsKey("businessLineName")) {
                contextData.put("businessLineName", context.getBusinessLineName());
                updated = true;
            }
            if (context.getReportId() != null && !contextData.containsKey("reportId")) {
                contextData.put("reportId", context.getReportId());
                updated = true;
            }
            if (context.getSourceFileUrlOriginal() != null && !contextData.containsKey("sourceFileUrlOriginal")) {
                contextData.put("sourceFileUrlOriginal", context.getSourceFileUrlOriginal());
                updated = true;
            }
            if (context.getSourceFileMd5() != null && !contextData.containsKey("sourceFileMd5")) {
                contextData.put("sourceFileMd5", context.getSourceFileMd5());
                updated = true;
            }

            // XML 数据采集相关字段
            if (context.getDataSetId() != null && !contextData.containsKey("dataSetId")) {
                contextData.put("dataSetId", context.getDataSetId());
                updated = true;
            }
            if (context.getDatasourceId() != null && !contextData.containsKey("datasourceId")) {
                contextData.put("datasourceId", context.getDatasourceId());
                updated = true;
            }
            if (context.getGeneratedXmlData() != null && !contextData.containsKey("generatedXmlData")) {
                contextData.put("generatedXmlData", context.getGeneratedXmlData());
                updated = true;
            }

            // 模板信息
            if (context.getTemplatePath() != null && !contextData.containsKey("templatePath")) {
                contextData.put("templatePath", context.getTemplatePath());
                updated = true;
            }
            if (context.getEngineType() != null && !contextData.containsKey("engineType")) {
                contextData.put("engineType", context.getEngineType());
                updated = true;
            }
            if (context.getOtPath() != null && !contextData.containsKey("otPath")) {
                contextData.put("otPath", context.getOtPath());
                updated = true;
            }
            if (context.getSchemaJson() != null && !contextData.containsKey("schemaJson")) {
                contextData.put("schemaJson", context.getSchemaJson());
                updated = true;
            }
            if (context.getOutputFormat() != null && !contextData.containsKey("outputFormat")) {
                contextData.put("outputFormat", context.getOutputFormat());
                updated = true;
            }

            // Template 及 html 字段
            if (context.getTemplateConfig() != null && !contextData.containsKey("templateConfig")) {
                contextData.put("templateConfig", context.getTemplateConfig());
                updated = true;
            }
            if (context.getHtmlType() != null && !contextData.containsKey("htmlType")) {
                contextData.put("htmlType", context.getHtmlType());
                updated = true;
            }
            if (context.getHtmlUri() != null && !contextData.containsKey("htmlUri")) {
                contextData.put("htmlUri", context.getHtmlUri());
                updated = true;
            }
            if (context.getHtmlWidth() != null && !contextData.containsKey("htmlWidth")) {
                contextData.put("htmlWidth", context.getHtmlWidth());
                updated = true;
            }
            if (context.getHtmlHeight() != null && !contextData.containsKey("htmlHeight")) {
                contextData.put("htmlHeight", context.getHtmlHeight());
                updated = true;
            }

            // A single update carries every added key together with a new update time.
            if (updated) {
                subTask.setInputParams(JSON.toJSONString(contextData));
                subTask.setUpdateTime(LocalDateTime.now());
                taskMapper.updateById(subTask);
                log.info("[采集策略] 上下文数据已持久化到inputParams: taskId={}, updatedFields=businessData,businessLineId,templateId,directoryId,sourceFilePath",
                        context.getTaskId());
            }
        } catch (Exception e) {
            // Any failure, including a bad JSON parse or a failed update, is logged with its stack
            // trace and swallowed, so collect goes on to OFD processing.
            log.warn("[采集策略] 持久化上下文数据到inputParams失败（不影响当前执行）: taskId={}", context.getTaskId(), e);
        }
    }
}
