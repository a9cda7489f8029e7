/*
 * Runs one scheduled job per call on the Spring async executor. It loads the job row and its
 * resolved configuration, then takes one of two paths: an HTML pull over an enabled HTTP source,
 * or a database read through the dataset's datasource. The database path goes dataset → datasource
 * → optional table creation → fetch (view, HTML or plain) → sub-table fill outside view mode →
 * processing-type choice → dispatch. Each path creates one main task and then creates and executes
 * one sub task per usable record. Each path ends by giving the recorder either a failure with a
 * message or a success with a summary.
 */
package com.weldanex.task.schedule;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.weldanex.task.collect.collector.HtmlPullItem;
import com.weldanex.task.collect.collector.HttpPullFetcher;
import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.collect.strategy.CollectStrategyRegistry;
import com.weldanex.task.convert.entity.BusinessLineEntity;
import com.weldanex.task.convert.entity.DataCollectionEntity;
import com.weldanex.task.convert.entity.DataFieldEntity;
import com.weldanex.task.convert.entity.DatasourceEntity;
import com.weldanex.task.convert.entity.HttpSourceEntity;
import com.weldanex.task.convert.entity.ScheduleJobEntity;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.enums.TaskType;
import com.weldanex.task.convert.mapper.BusinessLineMapper;
import com.weldanex.task.convert.mapper.DataCollectionMapper;
import com.weldanex.task.convert.mapper.DataFieldMapper;
import com.weldanex.task.convert.mapper.DatasourceMapper;
import com.weldanex.task.convert.mapper.HttpSourceMapper;
import com.weldanex.task.convert.mapper.ScheduleJobMapper;
import com.weldanex.task.convert.service.IPhysicalTableService;
import com.weldanex.task.convert.service.IScheduleJobStorageService;
import com.weldanex.task.convert.service.ITemplateService;
import com.weldanex.task.enums.CollectMode;
import com.weldanex.task.enums.ProcessType;
import com.weldanex.task.service.TaskManagementService;
import com.weldanex.task.util.JdbcUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 定时任务执行调度器。
 *
 * <p>根据 job 配置（由 {@link JobConfigResolver} 解析配置链）从业务数据库查询待处理数据，
 * 按 processType 生成主子任务并分发执行；html 类型 job 若存在启用的 HTTP 数据源则走 HTTP 拉取模式。
 *
 * <p><b>取数分支</b>：
 * <ol>
 *   <li>{@code viewStorage==true}：走视图模式 {@code fetchViewData}，不做子表回填；</li>
 *   <li>{@code viewStorage==false}：可选自动建表，html job 走 {@code fetchHtmlData}，其他走 {@code fetchData}，
 *       之后由 {@code fillSubTableData} 回填子表。</li>
 * </ol>
 *
 * <p><b>状态记录</b>：通过 {@link ScheduleJobLogRecorder} 记录早期失败（job 不存在 / 无数据集 /
 * 数据集不存在 / 数据源未配置 / 数据源不存在 / 自动建表失败 / 执行异常）与成功结果。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ScheduleTaskManager {

    /**
     * These mappers load rows by id. The constructor that Lombok generates injects them, because
     * they are final.
     */
    private final ScheduleJobMapper scheduleJobMapper;
    private final DataCollectionMapper dataCollectionMapper;
    private final BusinessLineMapper businessLineMapper;
    private final DatasourceMapper datasourceMapper;
    private final DataFieldMapper dataFieldMapper;
    private final HttpSourceMapper httpSourceMapper;
    /**
     * Used only on the HTTP pull path, to fetch the list of items that carry HTML addresses.
     */
    private final HttpPullFetcher httpPullFetcher;
    private final JdbcUtil jdbcUtil;
    private final CollectStrategyRegistry strategyRegistry;

    /** 数据拉取/装配 Helper（fetchHtmlData/fetchViewData/fetchData/fillSubTableData/assemble 等）。 */
    private final ScheduleDataAssembler dataAssembler;

    /** job 配置链解析器。 */
    private final JobConfigResolver jobConfigResolver;

    /**
     * Creates the main task and its sub tasks and executes each sub task. On the HTTP path it also
     * refreshes the main task's progress once, after all items are submitted.
     */
    private final TaskManagementService taskManagementService;

    /** 定时任务执行结果记录器。 */
    private final ScheduleJobLogRecorder scheduleJobLogRecorder;

    /**
     * Field-injected rather than constructor-injected. It is only called when the job has
     * autoCreateTable set to TRUE and view storage is off.
     */
    @Autowired
    private IPhysicalTableService physicalTableService;

    /**
     * Supplies the two per-job key maps, looked up by job id, that only the view-mode fetch
     * consumes.
     */
    @Autowired
    private IScheduleJobStorageService scheduleJobStorageService;

    /**
     * Looked up by the resolved template id to read the template's engine type when choosing
     * between OFDDEV and TEMPLATE.
     */
    @Autowired
    private ITemplateService templateService;

    /** 执行一个定时任务（@Async 异步执行） */
    @Async
    public void executeScheduleJob(Long jobId) {
        // Captured before the first lookup, so every recorded elapsed value covers the whole run,
        // including the job-not-found case.
        long startMs = System.currentTimeMillis();
        log.info("[定时任务] ====== 开始执行 ====== jobId={}", jobId);

        ScheduleJobEntity job = scheduleJobMapper.selectById(jobId);
        // Nothing can be resolved without the job row, so the run ends here without creating any
        // task.
        if (job == null) {
            log.error("[定时任务] 任务不存在: jobId={}", jobId);
            // 早期失败：任务不存在时 job 传 null
            scheduleJobLogRecorder.recordFailure(jobId, null, elapsed(startMs), "定时任务不存在");
            return;
        }

        log.info("[定时任务] 任务配置加载成功: jobId={}, name={}, processType={}, templateId={}, dataSetId={}",
                jobId, job.getName(), job.getProcessType(), job.getTemplateId(), job.getDataSetId());

        // ==================== 0. 配置链统一解析 ====================
        // 配置链解析下沉到 JobConfigResolver，本方法只消费它的结构化返回。
        JobResolveVO resolved = jobConfigResolver.resolve(job);
        // Template and dataset ids come from the resolver, not straight from the job row.
        // resolvedTemplateId is later put into every database-mode context and used for the
        // engine-type lookup.
        Long resolvedTemplateId = resolved.getTemplateId();
        Long resolvedDataSetId = resolved.getDataSetId();
        // May be null at this point. Step 3 can still fill it from the dataset's docLineId.
        BusinessLineEntity businessLine = resolved.getBusinessLine();
        Long businessLineId = resolved.getBusinessLineId();
        log.info("[定时任务] 配置链解析完成: businessLineId={}, resolvedTemplateId={}, resolvedDataSetId={}, datasourceId={}, hasBinding={}, warnings={}",
                businessLineId, resolvedTemplateId, resolvedDataSetId,
                resolved.getDatasourceId(), resolved.isHasBinding(), resolved.getWarnings());

        // ==================== 诊断日志：追踪 dataSetId 来源 ====================
        log.info("[定时任务-DIAG] job.dataSetId={}, type={}", job.getDataSetId(), job.getDataSetId() != null ? job.getDataSetId().getClass().getSimpleName() : "null");
        // These diagnostic lines only read and log values. The null checks keep getClass from
        // being called on a missing id.
        log.info("[定时任务-DIAG] resolved.dataSetId={}, type={}", resolved.getDataSetId(), resolved.getDataSetId() != null ? resolved.getDataSetId().getClass().getSimpleName() : "null");
        log.info("[定时任务-DIAG] resolved.bindItems={}", resolved.getBindItems());
        log.info("[定时任务-DIAG] businessLine.templateDataSetBind={}", businessLine != null ? businessLine.getTemplateDataSetBind() : "null");
        log.info("[定时任务-DIAG] businessLine.templateIds={}", businessLine != null ? businessLine.getTemplateIds() : "null");
        log.info("[定时任务-DIAG] businessLine.dataSetIds={}", businessLine != null ? businessLine.getDataSetIds() : "null");

        // ==================== 0.5 html-http 拉取模式 ====================
        // html 类型 job 若存在启用的 HTTP 数据源，则走 HTTP 轮询拉取并直接在本流程收口，
        // 不走下方 DB 取数。
        if (job.isHtmlType()) {
            // Returns the enabled source or null. Null drops through to the database flow below.
            HttpSourceEntity httpSource = httpSourceMapper.selectEnabledByJobId(jobId);
            if (httpSource != null) {
                log.info("[定时任务] 检测到 HTTP 数据源，进入 HTTP 轮询模式: jobId={}, source={}",
                        jobId, httpSource.getSourceName());
                try {
                    // The HTTP job records its own success. Any exception it throws is recorded
                    // here as a failure, and the return below keeps the database flow from also
                    // running.
                    executeHttpHtmlJob(job, httpSource, startMs);
                } catch (Exception e) {
                    log.error("[定时任务] ====== HTTP任务执行异常 ====== jobId={}", jobId, e);
                    scheduleJobLogRecorder.recordFailure(jobId, job, elapsed(startMs), e.getMessage());
                }
                return;
            }
            // 无启用的 HTTP 源 → 回落 DB 模式
        }

        // Any exception from lookups, fetching, task creation or dispatch ends the run with a
        // failure record. Records dispatched before the failing one have already been submitted
        // and are left as they are.
        try {
            // ==================== 1. 获取关联数据集（来自配置链解析结果） ====================
            Long dataSetId = resolved.getDataSetId();
            log.info("[定时任务-DIAG] 步骤2: dataSetId={}, resolvedDataSetId={}", dataSetId, resolved.getDataSetId());
            // Only the resolver's dataset id is consulted here. A dataSetId on the job row does
            // not count unless the resolver returned it.
            if (dataSetId == null) {
                log.error("[定时任务] 定时任务未关联数据集: jobId={}", jobId);
                scheduleJobLogRecorder.recordFailure(jobId, job, elapsed(startMs), "定时任务未关联数据集: jobId=" + jobId);
                return;
            }

            log.info("[定时任务-DIAG] 即将调用 dataCollectionMapper.selectById({})", dataSetId);
            DataCollectionEntity collection = dataCollectionMapper.selectById(dataSetId);
            log
                    .info("[定时任务-DIAG] selectById返回: {}",
                            collection == null
                                    ? "NULL"
                                    : "id=" + collection.getId() + " name=" + collection.getName());
            if (collection == null) {
                log.error("[定时任务] 数据集不存在: dataSetId={}", dataSetId);
                try {
                    // This second lookup only logs whether a repeat call returns a row. Its result
                    // is not used, and the failure is recorded either way.
                    DataCollectionEntity directQuery = dataCollectionMapper.selectById(dataSetId);
                    log.error("[定时任务-DIAG] 二次selectById结果: {}", directQuery == null ? "NULL" : "OK");
                } catch (Exception e) {
                    log.error("[定时任务-DIAG] 二次selectById异常: {}", e.getMessage(), e);
                }
                scheduleJobLogRecorder.recordFailure(jobId, job, elapsed(startMs), "数据集不存在: " + dataSetId);
                return;
            }
            log.info("[定时任务] 数据集加载成功: dataSetId={}, name={}, docLineId={}",
                    collection.getId(), collection.getName(), collection.getDocLineId());

            // ==================== 2. 获取数据源 ====================
            Long datasourceId = job.getDatasourceId() != null ? job.getDatasourceId()
                    : resolved.getDatasourceId();
            // The job's own datasourceId takes precedence over the resolver's. The run fails only
            // when both are null.
            if (datasourceId == null) {
                log.error("[定时任务] 数据源配置异常: dataSetId={}", collection.getId());
                scheduleJobLogRecorder.recordFailure(jobId, job, elapsed(startMs), "数据源未配置: dataSetId=" + collection.getId());
                return;
            }

            DatasourceEntity datasource = datasourceMapper.selectById(datasourceId);
            if (datasource == null) {
                log.error("[定时任务] 数据源不存在: datasourceId={}", datasourceId);
                scheduleJobLogRecorder.recordFailure(jobId, job, elapsed(startMs), "数据源不存在: " + datasourceId);
                return;
            }
            log.info("[定时任务] 数据源加载成功: datasourceId={}, host={}, dbType={}",
                    datasource.getId(), datasource.getHost(), datasource.getDbType());

            // ==================== 3. 获取业务线信息 ====================
            if (businessLine == null && collection.getDocLineId() != null) {
                // Falls back to the dataset's docLineId only when the resolver gave no business
                // line. The lookup may still return null.
                businessLine = businessLineMapper.selectById(collection.getDocLineId());
            }
            // The type is CREATE_OFD_TYPE whenever a business line exists and null otherwise. OCR
            // stays off for every database-mode sub task.
            Integer businessLineType = businessLine != null ? BusinessLineEntity.CREATE_OFD_TYPE : null;
            boolean enableOcr = false;
            String orgCode = businessLine != null ? businessLine.getCode() : null;
            log.info("[定时任务] 业务线配置: docLineId={}, type={}, enableOcr={}, orgCode={}",
                    collection.getDocLineId(), businessLineType, enableOcr, orgCode);

            // ==================== 4. 取数（按取数需求分流） ====================
            boolean isHtmlJob = job.isHtmlType();
            boolean viewMode = job.isViewStorage();

            // 表名/视图名取 job 字段，空值回落 collection.name，统一转小写
            String modelNameLower = collection.getName() != null ? collection.getName().toLowerCase(Locale.ROOT) : null;
            // Locale.ROOT keeps case folding independent of the server locale. For example, a job
            // tableName of "Orders_2" gives "orders_2". A blank tableName with dataset name
            // "Report" gives "report", and both missing gives null.
            String tableName =
                    StringUtils.hasText(job.getTableName()) ? job.getTableName().toLowerCase(Locale.ROOT) : modelNameLower;
            String viewName = StringUtils.hasText(job.getViewName()) ? job.getViewName().toLowerCase(Locale.ROOT)
                    : modelNameLower;

            // html+VIEW 模式下状态位增量不可用，仅按时间窗取数
            if (viewMode && isHtmlJob) {
                log.info("[定时任务] html+VIEW 模式: jobId={}, view={}, 状态位增量不可用(仅时间窗)", jobId, viewName);
            }

            List<Map<String, Object>> dataList;
            // Loaded once by dataset id and reused for fetching, sub-table filling and assembling
            // every record.
            List<DataFieldEntity> fields = dataFieldMapper.selectByModelId(collection.getId());

            if (viewMode) {
                // ===== viewStorage=true：走视图取数 =====
                Map<Long, String> colNameMap = scheduleJobStorageService.getColNameMap(jobId);
                Map<Long, String> jsonbKeyMap = scheduleJobStorageService.getJsonbKeyMap(jobId);
                dataList = dataAssembler
                        .fetchViewData(datasource, viewName, collection, fields, colNameMap, jsonbKeyMap, job);
            } else {
                // ===== viewStorage=false：建表（可选）→ 主表查询 → 子表回填 =====
                if (Boolean.TRUE.equals(job.getAutoCreateTable())) {
                    try {
                        // Runs before the fetch so the query targets a table that exists. A
                        // failure aborts the run with the table name and the cause.
                        physicalTableService.ensureTable(collection.getId(), datasourceId, tableName);
                    } catch (Exception e) {
                        log.error("[定时任务] 自动建表失败: jobId={}, table={}", jobId, tableName, e);
                        scheduleJobLogRecorder
                                .recordFailure(jobId, job, elapsed(startMs), "自动建表失败: " + tableName + ", 原因: " + e.getMessage());
                        return;
                    }
                }
                // HTML jobs read through fetchHtmlData, whose rows carry the "id" column that
                // later marking relies on. Other jobs use fetchData.
                dataList = isHtmlJob
                        ? dataAssembler.fetchHtmlData(datasource, tableName, fields, job)
                        : dataAssembler.fetchData(datasource, tableName, fields, job);
            }

            // An empty result counts as success and no main task is created, so a run with nothing
            // to do leaves no task records.
            if (dataList == null || dataList.isEmpty()) {
                log.info("[定时任务] 未获取到数据: jobId={}, table={}", jobId, viewMode ? viewName : tableName);
                scheduleJobLogRecorder.recordSuccess(job, elapsed(startMs), "无采集数据");
                return;
            }
            log.info("[定时任务] 主表数据查询完成: jobId={}, table={}, dataCount={}",
                    jobId, viewMode ? viewName : tableName, dataList.size());

            // 视图模式跳过子表回填
            if (!viewMode) {
                // Reached only with a non-empty list. It receives the same record list that is
                // dispatched below.
                dataAssembler.fillSubTableData(datasource, tableName, collection, fields, dataList);
            }

            // ==================== 5. 确定处理类型 ====================
            ProcessType processType;

            // processType=html → HTML
            // processType=generate → 按模板引擎类型确定 OFDDEV / TEMPLATE
            // processType=convert → CONVERT
            if (job.isHtmlType()) {
                // Choice of processing type. An html job always gets HTML. A generate job gets
                // OFDDEV only when its template's engine type equals ENGINE_TYPE_OFDDEV, and
                // otherwise TEMPLATE. A convert job always gets CONVERT.
                processType = ProcessType.HTML;
                log.info("[定时任务] 处理类型确定: processType=HTML(html)，由med-process执行转换");
            } else if (job.isGenerateType()) {
                // processType=generate 时，根据模板的 engineType 确定处理引擎
                // engineType=2(SC_OFDDev) → OFDDEV，其余 → TEMPLATE
                var templateEntity = templateService.getById(resolvedTemplateId);
                // The constant-first equals handles a null engine type. A missing template also
                // falls to TEMPLATE.
                if (templateEntity != null && TemplateEntity.ENGINE_TYPE_OFDDEV.equals(templateEntity.getEngineType())) {
                    processType = ProcessType.OFDDEV;
                    log.info("[定时任务] 处理类型确定: processType=OFDDEV(engineType=2, SC_OFDDev模板)");
                } else {
                    processType = ProcessType.TEMPLATE;
                    log.info("[定时任务] 处理类型确定: processType=TEMPLATE(FastConver模板)");
                }
            } else if (job.isConvertType()) {
                // Convert jobs skip the template lookup entirely.
                processType = ProcessType.CONVERT;
            } else {
                // 其他 processType：先按模板的 engineType 确定（engineType=2→OFDDEV），
                // 否则按业务线类型确定 CONVERT / TEMPLATE
                var templateEntity = templateService.getById(resolvedTemplateId);
                if (templateEntity != null && TemplateEntity.ENGINE_TYPE_OFDDEV.equals(templateEntity.getEngineType())) {
                    processType = ProcessType.OFDDEV;
                    log.info("[定时任务] 根据模板引擎类型确定: engineType=2(SC_OFDDev) → processType=OFDDEV");
                } else {
                    // CONVERT is chosen only when businessLineType is non-null and equals
                    // CONVERT_OFD_TYPE. Every other case yields TEMPLATE.
                    processType = businessLineType != null && businessLineType == BusinessLineEntity.CONVERT_OFD_TYPE
                            ? ProcessType.CONVERT : ProcessType.TEMPLATE;
                }
            }
            log.info("[定时任务] 处理类型确定: processType={}, jobProcessType={}, businessLineType={}",
                    processType, job.getProcessType(), businessLineType);

            // ==================== 6. 创建主任务并分发子任务 ====================
            Map<String, Object> mainExtraParams = new HashMap<>();
            // Main-task parameters identify the schedule origin, the dataset's business line, the
            // dataset and the source datasource.
            mainExtraParams.put("bizType", "schedule");
            mainExtraParams.put("businessLineId", collection.getDocLineId());
            mainExtraParams.put("dataSetId", collection.getId());
            mainExtraParams.put("sourceDatasourceId", datasourceId);

            // One main task is created per run, and only after data was found. It is created with
            // DATABASE mode even for html jobs, whose per-record contexts are switched to HTML
            // below.
            TaskEntity mainTask = taskManagementService
                    .createMainTask(TaskType.SCHEDULE, CollectMode.DATABASE, mainExtraParams);
            log.info("[定时任务] 主任务创建成功: mainTaskId={}, dataCount={}", mainTask.getTaskId(), dataList.size());

            // Counts submitted sub tasks. HTML rows without content are skipped and not counted,
            // so the count can be smaller than dataList.size().
            int successCount = 0;
            for (Map<String, Object> dataRecord : dataList) {
                // Assembled from the raw record and the field definitions. The HTML column is
                // looked up in this map, not in the raw record.
                Map<String, Object> businessData = dataAssembler.assemble(dataRecord, fields);

                // Every context starts with DATABASE mode. For html jobs the mode is overwritten
                // right after building, before the sub task is created.
                CollectContext context = CollectContext.builder()
                        .collectMode(CollectMode.DATABASE)
                        .processType(processType)
                        .mainTaskId(mainTask.getTaskId())
                        .scheduleJobId(jobId)
                        .businessLineId(collection.getDocLineId())
                        .businessLineType(businessLineType)
                        .dataSetId(collection.getId())
                        .datasourceId(datasourceId)
                        .templateId(resolvedTemplateId)
                        .orgId(orgCode)
                        .businessData(businessData)
                        .enableOcr(enableOcr)
                        .build();

                if (isHtmlJob) {
                    context.setCollectMode(CollectMode.HTML);
                    String htmlUri = resolveHtmlValue(businessData, job);
                    if (htmlUri == null || htmlUri.isEmpty()) {
                        // 行内缺少 HTML 内容时跳过该行
                        log
                                .warn("[定时任务] 行缺少HTML内容，跳过: jobId={}, htmlColumn={}", jobId,
                                        htmlColumnOf(job));
                        continue;
                    }
                    context.setHtmlUri(htmlUri);
                    context
                            .setHtmlType(htmlUri.startsWith("http://") || htmlUri.startsWith("https://") ? "url"
                                    : "string");
                    // Width and height are applied only when both are configured; otherwise the
                    // context keeps whatever the builder left.
                    Integer[] htmlSize = resolveHtmlSize(job);
                    if (htmlSize != null) {
                        context.setHtmlWidth(htmlSize[0].floatValue());
                        context.setHtmlHeight(htmlSize[1].floatValue());
                    }

                    // The sub task is created and then executed synchronously in this loop.
                    // Outside view mode the row is marked only after execution returns, so a
                    // throwing execution leaves the row unmarked and the outer catch ends the run.
                    TaskEntity subTask = taskManagementService
                            .createSubTask(mainTask.getTaskId(), TaskType.SCHEDULE_SUB, context);
                    taskManagementService.executeSubTask(subTask.getTaskId(), context);
                    // 非视图模式下标记主表行已处理，避免下次重复拾取
                    if (!viewMode) {
                        // The mark is keyed by the row's "id" column, which fetchHtmlData reads.
                        dataAssembler.markProcessed(datasource, tableName, dataRecord.get("id"));
                    }
                    successCount++;
                } else {
                    // Non-HTML rows are never skipped and are not marked processed here. Each one
                    // produces exactly one sub task.
                    TaskEntity subTask = taskManagementService
                            .createSubTask(mainTask.getTaskId(), TaskType.SCHEDULE_SUB, context);
                    taskManagementService.executeSubTask(subTask.getTaskId(), context);
                    successCount++;
                }
            }

            // totalData is the fetched row count and submitted is the dispatched count. The two
            // differ only when HTML rows were skipped.
            log.info("[定时任务] ====== 执行完成 ====== jobId={}, mainTaskId={}, totalData={}, submitted={}",
                    jobId, mainTask.getTaskId(), dataList.size(), successCount);
            // Success is recorded even when some rows were skipped. The summary gives the fetched
            // count, not the submitted count.
            scheduleJobLogRecorder
                    .recordSuccess(job, elapsed(startMs), "mainTaskId=" + mainTask.getTaskId() + ", dataCount="
                            + dataList.size());

        } catch (Exception e) {
            // The recorded message is the exception's message, which can be null.
            log.error("[定时任务] ====== 执行异常 ====== jobId={}", jobId, e);
            scheduleJobLogRecorder.recordFailure(jobId, job, elapsed(startMs), e.getMessage());
        }
    }

    // ==================== 辅助方法 ====================

    /** 自 startMs 起的耗时（毫秒）。 */
    private static long elapsed(long startMs) {
        // Wall-clock difference in milliseconds. A system clock change during the run would skew
        // it.
        return System.currentTimeMillis() - startMs;
    }

    /**
     * html-http 拉取任务：从 HTTP 源拉取报告清单 → 每条生成 HTML 子任务 → 分发执行。
     *
     * <p>与 DB 模式的区别：没有主表查询 / 子表补齐 / markProcessed，每条数据的 HTML 地址
     * 由 {@link HtmlPullItem#getUrl()} 直接给出，{@code businessData} 取条目的原始数据。
     *
     * <p>业务线查询：用 {@code job.registerIndexId} 直接取 {@link BusinessLineEntity}。
     */
    private void executeHttpHtmlJob(ScheduleJobEntity job, HttpSourceEntity source, long startMs) {
        // Items come straight from the HTTP source. No dataset, datasource or field definitions
        // take part in this path.
        List<HtmlPullItem> items = httpPullFetcher.pull(job, source);

        // An empty pull is a success, and no main task is created.
        if (items == null || items.isEmpty()) {
            log.info("[定时任务] HTTP 拉取无数据: jobId={}", job.getJobId());
            scheduleJobLogRecorder.recordSuccess(job, elapsed(startMs), "HTTP拉取无数据");
            return;
        }

        log.info("[定时任务] HTTP 拉取完成: jobId={}, total={}", job.getJobId(), items.size());

        // 直接用 registerIndexId 拉业务线（HTTP 模式不依赖 BindItem/dataSetId）
        BusinessLineEntity line = job.getRegisterIndexId() != null
                ? businessLineMapper.selectById(job.getRegisterIndexId())
                : null;
        // When the business line row is missing, the raw registerIndexId is still used as the id.
        // For example, registerIndexId 42 with no row gives businessLineId 42, a null type and a
        // null org code.
        Long businessLineId = line != null ? line.getId() : job.getRegisterIndexId();
        Integer businessLineType = line != null ? BusinessLineEntity.CREATE_OFD_TYPE : null;
        String orgCode = line != null ? line.getCode() : null;

        Map<String, Object> mainExtraParams = new HashMap<>();
        mainExtraParams.put("bizType", "schedule");
        mainExtraParams.put("businessLineId", businessLineId);
        // The dataSetId key is present with a null value. pullMode marks the main task as coming
        // from the HTTP path.
        mainExtraParams.put("dataSetId", null);
        mainExtraParams.put("pullMode", "http");

        // Unlike the database path, this main task is created with HTML mode from the start.
        TaskEntity mainTask = taskManagementService
                .createMainTask(TaskType.SCHEDULE, CollectMode.HTML, mainExtraParams);
        log.info("[定时任务] HTTP 主任务创建成功: mainTaskId={}, total={}", mainTask.getTaskId(), items.size());

        int submitted = 0;
        for (HtmlPullItem item : items) {
            // Null items and items with a null or empty URL are logged, using "null" for a missing
            // item's id and name, and left out of the submitted count.
            if (item == null || item.getUrl() == null || item.getUrl().isEmpty()) {
                log
                        .warn("[定时任务] HTTP 条目缺少HTML地址，跳过: id={}, name={}",
                                item != null ? item.getId() : "null",
                                item != null ? item.getName() : "null");
                continue;
            }

            // Every context here uses htmlType "url", takes the item's raw payload as business
            // data, carries no template, dataset or datasource id, and has no width or height.
            CollectContext context = CollectContext.builder()
                    .collectMode(CollectMode.HTML)
                    .processType(ProcessType.HTML)
                    .mainTaskId(mainTask.getTaskId())
                    .scheduleJobId(job.getJobId())
                    .businessLineId(businessLineId)
                    .businessLineType(businessLineType)
                    .orgId(orgCode)
                    .htmlUri(item.getUrl())
                    .htmlType("url")
                    .businessData(item.getRaw())
                    .enableOcr(false)
                    .build();

            // Sub tasks on this path use TaskType.HTML rather than the SCHEDULE_SUB type used in
            // database mode.
            TaskEntity subTask = taskManagementService
                    .createSubTask(mainTask.getTaskId(), TaskType.HTML, context);
            taskManagementService.executeSubTask(subTask.getTaskId(), context);
            submitted++;
        }

        // Called once after the loop. The database path does not make this call.
        taskManagementService.refreshMainTaskProgress(mainTask.getTaskId());

        log.info("[定时任务] ====== HTTP任务执行完成 ====== jobId={}, mainTaskId={}, total={}, submitted={}",
                job.getJobId(), mainTask.getTaskId(), items.size(), submitted);
        scheduleJobLogRecorder
                .recordSuccess(job, elapsed(startMs), "mainTaskId=" + mainTask.getTaskId() + ", submitted=" + submitted);
    }

    /** 解析 HTML 字段名（从 job.params.htmlColumn，默认 {@code report_url}）。 */
    private String htmlColumnOf(ScheduleJobEntity job) {
        // Falls back to "report_url" for a null job, blank params, a missing or blank htmlColumn,
        // or params that fail to parse. For example, params {"htmlColumn":"page"} give "page".
        if (job == null || !StringUtils.hasText(job.getParams())) {
            return "report_url";
        }
        try {
            JSONObject p = JSONUtil.parseObj(job.getParams());
            String column = p.getStr("htmlColumn");
            return StringUtils.hasText(column) ? column : "report_url";
        } catch (Exception e) {
            log.warn("[定时任务] 解析 htmlColumn 失败: params={}", job.getParams(), e);
            return "report_url";
        }
    }

    private String resolveHtmlValue(Map<String, Object> businessData, ScheduleJobEntity job) {
        String column = htmlColumnOf(job);
        // Exact, case-sensitive key lookup in the assembled business data.
        Object value = businessData.get(column);
        // 默认列无值时，自动取第一个名称含 url/html 且有值的列
        if (value == null && "report_url".equals(column)) {
            for (Map.Entry<String, Object> entry : businessData.entrySet()) {
                String key = entry.getKey().toLowerCase();
                if ((key.contains("url") || key.contains("html")) && entry.getValue() != null) {
                    value = entry.getValue();
                    log.info("[定时任务] 自动识别HTML列: column={}", entry.getKey());
                    break;
                }
            }
        }
        // Any non-null value is converted with toString. An empty result is treated as missing by
        // the caller.
        return value != null ? value.toString() : null;
    }

    /**
     * 解析 HTML / SVG 截图宽高。
     *
     * <p>从 {@code job.params.htmlWidth / htmlHeight} 读取，任一缺失或解析失败时返回 null。
     */
    private Integer[] resolveHtmlSize(ScheduleJobEntity job) {
        // Width and height are both required. For example, {"htmlWidth":800,"htmlHeight":600}
        // gives [800, 600], width alone gives null, and any parse exception is caught and also
        // gives null.
        if (job == null || !StringUtils.hasText(job.getParams())) {
            return null;
        }
        try {
            JSONObject p = JSONUtil.parseObj(job.getParams());
            Integer w = p.getInt("htmlWidth");
            Integer h = p.getInt("htmlHeight");
            if (w != null && h != null) {
                return new Integer[] {w, h};
            }
            return null;
        } catch (Exception e) {
            log.warn("[定时任务] 解析 htmlWidth/htmlHeight 失败: params={}", job.getParams(), e);
            return null;
        }
    }
}
