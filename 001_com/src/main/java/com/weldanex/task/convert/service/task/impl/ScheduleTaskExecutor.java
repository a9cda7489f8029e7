/*
 * Runs a scheduled collection job: it reads jobId from the task's JSON parameters, loads the job,
 * reads every row of the table bound to the job's dataset and attaches rows from its ARRAY-typed
 * sub-tables. It then walks the rows in slices and creates one SCHEDULE_SUB child task per row
 * through TaskService. Three atomic counters shared by execute and processBatch record totals, and
 * the last of them also supplies a running row index used in file names. Control runs execute,
 * queryDataSourceData, queryDataByCollection, appendSubTableData, then processBatch,
 * buildConvertDTO and createScheduleSubTask, ending in a JSON summary.
 */
package com.weldanex.task.convert.service.task.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.task.convert.config.BatchProcessingConfig;
import com.weldanex.task.convert.config.FastConverConfig;
import com.weldanex.task.convert.config.TaskProperties;
import com.weldanex.task.convert.dto.collection.CollectionDTO;
import com.weldanex.task.convert.dto.task.TaskCreateRequest;
import com.weldanex.task.convert.engine.TaskExecutor;
import com.weldanex.task.convert.entity.DataCollectionEntity;
import com.weldanex.task.convert.entity.DataFieldEntity;
import com.weldanex.task.convert.entity.ScheduleJobEntity;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.enums.DataTypeEnum;
import com.weldanex.task.convert.enums.TaskType;
import com.weldanex.task.convert.mapper.CjDataModelFieldBindSqlMapper;
import com.weldanex.task.convert.service.DataCollectionService;
import com.weldanex.task.convert.service.DataFieldService;
import com.weldanex.task.convert.service.IBusinessLineService;
import com.weldanex.task.convert.service.IDatasourceService;
import com.weldanex.task.convert.service.ITemplateService;
import com.weldanex.task.convert.service.ScheduleJobService;
import com.weldanex.task.convert.service.TaskService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

/**
 * 定时采集任务执行器
 *
 * <p>执行流程:</p>
 * <ol>
 *   <li>解析任务参数（jobId等）</li>
 *   <li>查询定时任务配置</li>
 *   <li>执行数据源查询，获取待处理数据列表</li>
 *   <li>分批处理数据（批大小从配置获取）</li>
 *   <li>为每条数据创建转换子任务</li>
 * </ol>
 *
 * <p>任务类型: SCHEDULE</p>
 *
 * @see TaskType#SCHEDULE
 * @see ScheduleJobService
 */
@Slf4j
public class ScheduleTaskExecutor implements TaskExecutor {

    // ==================== 配置属性注入 ====================

    /**
     * 任务配置属性
     */
    @Autowired
    private TaskProperties taskProperties;

    // ==================== 服务依赖注入 ====================

    /**
     * 定时任务服务
     */
    @Autowired
    private ScheduleJobService scheduleJobService;

    /**
     * 模板服务
     */
    @Autowired
    private ITemplateService templateService;

    /**
     * 业务线服务
     */
    @Autowired
    private IBusinessLineService businessLineService;

    /**
     * Loads the dataset detail for the job's dataSetId, and in appendSubTableData finds child
     * datasets by name and parent id.
     */
    @Autowired
    private DataCollectionService dataCollectionService;

    /**
     * Reads rows from a datasource table given its id, a lowercase table name and an optional
     * condition string, which is null for the main table.
     */
    @Autowired
    private IDatasourceService datasourceService;

    /**
     * Maps a dataset id to the datasource id it is bound to; a null answer makes the query step
     * return no rows.
     */
    @Autowired
    private CjDataModelFieldBindSqlMapper cjDataModelFieldBindSqlMapper;

    /**
     * Supplies a dataset's field list: ARRAY-typed fields mark sub-tables and fkModelId marks the
     * column that points back to the main dataset.
     */
    @Autowired
    private DataFieldService dataFieldService;

    /**
     * 任务服务（用于创建子任务）
     */
    @Autowired
    private TaskService taskService;

    /**
     * 批处理配置
     */
    @Autowired
    private BatchProcessingConfig batchProcessingConfig;

    /**
     * FastConver配置
     */
    @Autowired
    private FastConverConfig fastConverConfig;

    /**
     * 线程池（用于异步执行）
     */
    @Qualifier("ofdConvertThreadPool")
    @Autowired
    private Executor executor;

    // ==================== 路径配置 ====================

    /**
     * 模板路径
     */
    @Value("${agent.youhong.template.path:./templates}")
    private String templatePath;

    /**
     * 临时保存路径
     */
    @Value("${agent.youhong.temp-save:./temp}")
    private String tmpSavePath;

    /**
     * 输出根路径
     */
    @Value("${agent.youhong.template.outputPath:./output}")
    private String outputBasePath;

    // ==================== 静态工具 ====================

    /**
     * JSON处理工具（线程安全）
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 时间格式化器
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * Reports SCHEDULE as the task type this executor handles.
     */
    @Override
    public TaskType getTaskType() {
        return TaskType.SCHEDULE;
    }

    /**
     * Outcomes: fail when jobId is missing or the job does not exist, success with a zero summary
     * when no rows are found, success with counts otherwise, and fail with the exception message
     * when any step throws, including query errors rethrown as IllegalStateException. A run where
     * every child task failed still returns success, with the failures shown in failedCount.
     */
    @Override
    public TaskExecuteResult execute(TaskEntity task) {
        // Wall-clock start in milliseconds; the difference becomes costTimeMs in the summary.
        long startTime = System.currentTimeMillis();
        String taskId = task.getTaskId();
        log.info("[定时采集任务] 开始执行 taskId={}, startTime={}", taskId, LocalDateTime.now());

        try {
            // 1. 解析输入参数
            Map<String, Object> params = parseInputParams(task.getInputParams());
            // Accepts a JSON number or a numeric string; malformed JSON yields an empty map, so
            // both cases end in the missing-jobId failure below.
            Long jobId = getLongParam(params, "jobId");
            // An absent or non-map value becomes an empty map, which queryDataSourceData treats as
            // no custom configuration.
            Map<String, Object> dataSourceConfig = getMapParam(params, "dataSourceConfig");

            // 校验jobId必须存在
            if (jobId == null) {
                log.error("[定时采集任务异常] 缺少必要参数 jobId, taskId={}", taskId);
                return TaskExecuteResult.fail("缺少必要参数 jobId");
            }

            // 2. 获取定时任务配置
            ScheduleJobEntity job = scheduleJobService.getById(jobId);
            // A null result means the job id does not exist, reported as a failure rather than an
            // exception.
            if (job == null) {
                log.error("[定时采集任务异常] 定时任务不存在 jobId={}, taskId={}", jobId, taskId);
                return TaskExecuteResult.fail("定时任务不存在: " + jobId);
            }
            log.info("[定时采集任务] Job信息 id={}, name={}, status={}",
                    job.getId(), job.getJobName(), job.getStatus());

            // 3. 执行数据源查询，获取待处理数据
            List<Map<String, Object>> dataList = queryDataSourceData(job, dataSourceConfig);

            // Finding nothing is a normal outcome: it returns success with zero counts instead of
            // failing the task.
            if (dataList == null || dataList.isEmpty()) {
                log.info("[定时采集任务] 无符合条件的数据 jobId={}, taskId={}", jobId, taskId);
                return buildEmptyResult(jobId, "无符合条件的数据");
            }

            log.info("[定时采集任务] 数据查询完成 jobId={}, dataCount={}", jobId, dataList.size());

            // 4. 获取分批大小配置
            int batchSize = batchProcessingConfig.getBatchSize();

            // 5. 分批创建子任务
            AtomicInteger totalCount = new AtomicInteger(0);
            // The counters are passed into every processBatch call so the totals and the running
            // index carry across batches.
            AtomicInteger successCount = new AtomicInteger(0);
            AtomicInteger failedCount = new AtomicInteger(0);

            // Steps through the rows one batch at a time; with 25 rows and batchSize 10 the
            // batches cover indexes 0-9, 10-19 and 20-24.
            for (int i = 0; i < dataList.size(); i += batchSize) {
                // Clamps the last batch to the list end, e.g. min(30, 25) = 25 for the third batch
                // of 25 rows.
                int endIndex = Math.min(i + batchSize, dataList.size());
                // subList is a view over dataList, so no rows are copied; processBatch only reads
                // it.
                List<Map<String, Object>> batch = dataList.subList(i, endIndex);

                // Batch number is 1-based (i / batchSize + 1) and the total is ceiling division,
                // e.g. (25 + 10 - 1) / 10 = 3.
                log.info("[定时采集任务] 开始处理批次 batchIndex={}, batchSize={}, totalBatch={}",
                        i / batchSize + 1, batch.size(), (dataList.size() + batchSize - 1) / batchSize);

                // 处理当前批次
                processBatch(task, job, batch, totalCount, successCount, failedCount);
            }

            // 6. 构建执行结果
            long costTime = System.currentTimeMillis() - startTime;
            // totalCount equals the number of rows read because every row takes exactly one index
            // from it; batchCount uses the same ceiling formula as the log above.
            Map<String, Object> resultData = new HashMap<>(10);
            resultData.put("jobId", jobId);
            resultData.put("jobName", job.getJobName());
            resultData.put("totalCount", totalCount.get());
            resultData.put("successCount", successCount.get());
            resultData.put("failedCount", failedCount.get());
            resultData.put("batchCount", (dataList.size() + batchSize - 1) / batchSize);
            resultData.put("batchSize", batchSize);
            resultData.put("costTimeMs", costTime);
            resultData.put("executeTime", LocalDateTime.now().format(FORMATTER));

            // A serialization error here is caught below and turns the whole run into a failure.
            String resultJson = objectMapper.writeValueAsString(resultData);
            log.info("[定时采集任务完成] taskId={}, jobId={}, total={}, success={}, failed={}, cost={}ms",
                    taskId, jobId, totalCount.get(), successCount.get(), failedCount.get(), costTime);

            return TaskExecuteResult.success(resultJson);

        } catch (Exception e) {
            // Catches everything thrown by the steps above, so a query failure or serialization
            // error is reported as a failed result and never escapes execute.
            log.error("[定时采集任务失败] taskId={}", taskId, e);
            return TaskExecuteResult.fail("定时采集任务执行失败: " + e.getMessage());
        }
    }

    /**
     * 解析输入参数
     *
     * @param inputParams JSON字符串
     * @return 参数Map
     */
    private Map<String, Object> parseInputParams(String inputParams) {
        // Blank or null input gives an empty map, which later fails the jobId check.
        if (StrUtil.isBlank(inputParams)) {
            return new HashMap<>();
        }
        try {
            // The TypeReference makes nested JSON objects come back as maps, which getMapParam
            // relies on, and integers as Integer or Long.
            return objectMapper.readValue(inputParams, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            // Malformed JSON is logged and treated like no parameters at all.
            log.warn("[定时采集任务] 解析参数异常 {}", inputParams, e);
            return new HashMap<>();
        }
    }

    /**
     * 获取Long类型参数
     *
     * @param params Map
     * @param key    参数名
     * @return Long值，不存在或转换失败返回null
     */
    private Long getLongParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value == null) {
            return null;
        }
        // Covers the Integer or Long Jackson produces, e.g. 42 becomes 42L; a fractional value
        // such as 3.7 is truncated to 3.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // Handles a string id such as "123"; text like "abc" or "12.5" throws and yields null.
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 获取Map类型参数
     *
     * @param params Map
     * @param key    参数名
     * @return 子Map，不存在或非Map类型返回空Map
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getMapParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        // Jackson decodes JSON objects into maps with String keys, so the unchecked cast matches
        // what parseInputParams produces.
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        // Returns an empty map rather than null so the caller can test isEmpty without a null
        // check.
        return new HashMap<>();
    }

    /**
     * 查询数据源数据
     *
     * <p>有dataSourceConfig自定义配置时返回空列表，
     * 否则使用Job配置的dataSetId获取数据集配置，再查询数据源。</p>
     *
     * @param job              定时任务实体
     * @param dataSourceConfig 数据源配置（可选）
     * @return 待处理数据列表
     */
    private List<Map<String, Object>> queryDataSourceData(ScheduleJobEntity job,
                                                          Map<String, Object> dataSourceConfig) {
        log.debug("[定时采集任务] 开始查询数据源 jobId={}", job.getId());

        try {
            // 如果有自定义数据源配置，优先使用
            if (dataSourceConfig != null && !dataSourceConfig.isEmpty()) {
                log.info("[定时采集任务] 使用自定义数据源配置 jobId={}", job.getId());
                return new ArrayList<>();
            }

            // 否则使用Job配置的dataSetId
            Long dataSetId = job.getDataSetId();
            // With no dataSetId, or with no detail found for it, control falls through to the
            // warning and an empty list, which execute turns into an empty success.
            if (dataSetId != null) {
                log.info("[定时采集任务] 通过数据集查询 jobId={}, dataSetId={}", job.getId(), dataSetId);
                CollectionDTO collectionDetail = dataCollectionService.detail(dataSetId, null, null, false);
                if (collectionDetail != null) {
                    return queryDataByCollection(collectionDetail, job);
                }
            }

            // 警告：未找到可用的数据源配置
            log.warn("[定时采集任务] 未找到可用数据源配置: jobId={}", job.getId());
            return new ArrayList<>();
        } catch (Exception e) {
            log.error("[定时采集任务] 数据查询失败 jobId={}", job.getId(), e);
            // Query failures are logged and rethrown, so the task reports failure.
            throw new IllegalStateException("数据查询失败 jobId=" + job.getId(), e);
        }
    }

    /**
     * 处理单个批次数据
     *
     * <p>为每条数据创建转换子任务。</p>
     *
     * @param parentTask   父任务
     * @param job          定时任务实体
     * @param batch        当前批次数据
     * @param totalCount   总计数器
     * @param successCount 成功计数器
     * @param failedCount  失败计数器
     */
    private void processBatch(TaskEntity parentTask,
                              ScheduleJobEntity job,
                              List<Map<String, Object>> batch,
                              AtomicInteger totalCount,
                              AtomicInteger successCount,
                              AtomicInteger failedCount) {

        // i is the index within the current batch, not within dataList. dataIndex and the
        // file-name suffix are taken from totalCount, so they count across all batches.
        for (int i = 0; i < batch.size(); i++) {
            // Rows are maps of column name to value as returned by the datasource, possibly with
            // sub-table lists added by appendSubTableData.
            Map<String, Object> dataItem = batch.get(i);
            // getAndIncrement returns the value before incrementing, so indexes start at 0 and the
            // first row of the second batch of size 10 gets 10.
            int dataIndex = totalCount.getAndIncrement();

            try {
                // 1. 构建ScheduleConvertDTO
                Map<String, Object> convertDto = buildConvertDTO(job, dataItem, dataIndex);

                // 2. 创建子任务
                TaskEntity subTask = createScheduleSubTask(parentTask, job, convertDto, dataIndex);

                if (subTask != null) {
                    // 3. 异步记录子任务开始
                    // The submitted task only logs. Success is counted as soon as the sub-task is
                    // created, not after any conversion. If the executor rejects the submission,
                    // the exception reaches the catch below, and the item counts as failed even
                    // though its sub-task already exists.
                    executor.execute(() -> {
                        try {
                            log.info("[子任务] 开始执行: subTaskId={}, dataIndex={}",
                                    subTask.getTaskId(), dataIndex);
                        } catch (Exception e) {
                            log.error("[子任务] 执行失败: subTaskId={}", subTask.getTaskId(), e);
                        }
                    });

                    successCount.incrementAndGet();
                    log.debug("[定时采集任务] 子任务创建成功 dataIndex={}, subTaskId={}", dataIndex, subTask.getTaskId());
                } else {
                    // The reason was already logged with its stack trace inside
                    // createScheduleSubTask.
                    failedCount.incrementAndGet();
                    log.warn("[定时采集任务] 子任务创建失败 dataIndex={}", dataIndex);
                }

            } catch (Exception e) {
                // Catches errors from buildConvertDTO or the executor submission; the loop
                // continues, so one bad row does not stop the rest of the batch.
                failedCount.incrementAndGet();
                log.error("[定时采集任务] 处理数据项失败 dataIndex={}", dataIndex, e);
            }
        }
    }

    /**
     * 构建ScheduleConvertDTO
     *
     * <p>将原始数据项转换为转换任务所需的参数结构。</p>
     *
     * @param job      定时任务实体
     * @param dataItem 原始数据项
     * @param index    数据索引
     * @return 转换参数Map
     */
    private Map<String, Object> buildConvertDTO(ScheduleJobEntity job,
                                                Map<String, Object> dataItem,
                                                int index) {
        // Row columns go in first, so the job fields, index, paths and file name put afterwards
        // overwrite any row column with the same key.
        Map<String, Object> dto = new HashMap<>(16);

        // 基础信息
        dto.putAll(dataItem);
        dto.put("jobId", job.getId());
        dto.put("jobName", job.getJobName());
        dto.put("templateId", job.getTemplateId());
        dto.put("businessLineId", job.getBusinessLineId());

        // 转换控制
        dto.put("dataIndex", index);

        // 路径配置
        dto.put("templatePath", templatePath);
        // The three path values come from configuration with defaults, so every child task
        // receives the same paths.
        dto.put("tmpSavePath", tmpSavePath);
        dto.put("outputBasePath", outputBasePath);

        // 生成输出文件名
        String timestamp = LocalDateTime.now().format(FORMATTER);
        // The name is the job name or "schedule", then a second-resolution timestamp, then a
        // four-digit zero-padded index, e.g. "job_20240101120000_0007". The index counts across
        // batches, so items of one run do not share a name.
        String fileName = String.format("%s_%s_%04d",
                job.getJobName() != null ? job.getJobName() : "schedule",
                timestamp, index);
        dto.put("outputFileName", fileName);

        // Returns a new map each call; the row map itself is not changed here.
        log.debug("[定时采集任务] 构建转换DTO完成 dataIndex={}, templateId={}", index, job.getTemplateId());
        return dto;
    }

    /**
     * 创建定时任务子任务
     *
     * <p>使用SCHEDULE_SUB类型任务，不创建新的父任务。</p>
     *
     * @param parentTask 父任务
     * @param job        定时任务实体
     * @param convertDto 转换参数
     * @param index      数据索引
     * @return 创建的子任务实体，失败返回null
     */
    private TaskEntity createScheduleSubTask(TaskEntity parentTask,
                                             ScheduleJobEntity job,
                                             Map<String, Object> convertDto,
                                             int index) {
        try {
            // 构建子任务参数
            Map<String, Object> subParams = new HashMap<>(12);
            // Starts from the conversion parameters; the tracing keys and flags added below
            // overwrite any entry with the same name.
            subParams.putAll(convertDto);

            // 追溯信息
            subParams.put("parentTaskId", parentTask.getTaskId());
            subParams.put("scheduleJobId", job.getId());
            subParams.put("processTime", LocalDateTime.now().format(FORMATTER));

            // 继承父任务配置
            if (parentTask.getNeedSemantic() != null) {
                // Each flag is copied only when the parent has it set, so a null flag leaves the
                // key absent or as supplied by the row.
                subParams.put("needSemantic", parentTask.getNeedSemantic());
            }
            if (parentTask.getNeedSign() != null) {
                subParams.put("needSign", parentTask.getNeedSign());
            }
            if (parentTask.getNeedOcr() != null) {
                subParams.put("needOcr", parentTask.getNeedOcr());
            }

            // 构建创建子任务请求
            TaskCreateRequest request = new TaskCreateRequest();
            // Children get SCHEDULE_SUB, not SCHEDULE, so they are not handled again by this
            // executor.
            request.setTaskType(TaskType.SCHEDULE_SUB.getCode());
            request.setInputParams(subParams);
            // Inherits the parent's priority, or 5 when the parent has none.
            request.setPriority(parentTask.getPriority() != null ? parentTask.getPriority() : 5);
            request.setBizId(parentTask.getBizId());
            request.setBizType(parentTask.getBizType());
            request.setCallbackUrl(parentTask.getCallbackUrl());
            // Retry limit comes from the shared task properties, not from the parent task.
            request.setMaxRetryCount(taskProperties.getDefaultMaxRetryCount());
            request.setRemark(String.format("定时子任务 - Job: %s, 数据索引: %d", job.getJobName(), index));

            // 使用TaskService创建子任务
            TaskEntity subTask = taskService.createSubTask(request, parentTask.getTaskId());

            // If createSubTask returned null, reading its id here throws and the catch below turns
            // it into a null result.
            log.debug("[创建子任务] 成功 parentId={}, subTaskId={}, dataIndex={}",
                    parentTask.getTaskId(), subTask.getTaskId(), index);
            return subTask;

        } catch (Exception e) {
            // Every creation error collapses to null, so callers see one failure signal and never
            // an exception.
            log.error("[创建子任务] 失败 jobId={}, dataIndex={}", job.getId(), index, e);
            return null;
        }
    }

    /**
     * 构建空结果（无数据时调用）
     *
     * @param jobId   定时任务Job ID
     * @param message 提示消息
     * @return 执行结果
     */
    private TaskExecuteResult buildEmptyResult(Long jobId, String message) {
        try {
            // Uses the same key names as the full summary so readers of the result can handle both
            // shapes.
            Map<String, Object> resultData = new HashMap<>(6);
            resultData.put("jobId", jobId);
            resultData.put("totalCount", 0);
            resultData.put("successCount", 0);
            resultData.put("failedCount", 0);
            resultData.put("message", message);
            resultData.put("executeTime", LocalDateTime.now().format(FORMATTER));

            // No data is reported as success.
            return TaskExecuteResult.success(objectMapper.writeValueAsString(resultData));
        } catch (Exception e) {
            // If serialization fails the result is still success, with the plain message as its
            // data.
            return TaskExecuteResult.success(message);
        }
    }

    /**
     * 通过数据集查询数据源数据
     *
     * <p>根据数据集查询对应数据源的数据，并附加子表数据。</p>
     *
     * @param collectionDetail 数据集详情
     * @param job              定时任务实体
     * @return 待处理数据列表
     */
    private List<Map<String, Object>> queryDataByCollection(CollectionDTO collectionDetail,
                                                            ScheduleJobEntity job) {
        try {
            // 1. 根据数据集查询绑定关系，获取数据源ID
            Long datasourceId = resolveDatasourceIdByBindSql(collectionDetail.getId());
            // A dataset with no bound datasource yields no rows and so an empty success.
            if (datasourceId == null) {
                log.warn("[定时采集任务] 数据集未绑定数据源: collectionId={}, docLineId={}",
                        collectionDetail.getId(), collectionDetail.getDocLineId());
                return new ArrayList<>();
            }

            // 2. 查询主表数据（无查询条件）
            String tableName = collectionDetail.getName().toLowerCase(Locale.ROOT);
            // The table name is the dataset name lowercased with Locale.ROOT, so the result does
            // not depend on the server's default locale; the null condition reads the table
            // without a filter.
            List<Map<String, Object>> dataList = datasourceService.getDataList(datasourceId, tableName, null);

            // Returns the list unchanged, which may be null; execute treats null and empty alike.
            if (dataList == null || dataList.isEmpty()) {
                return dataList;
            }

            // Runs only when there are main rows, because sub-table rows are fetched per main row
            // id.
            appendSubTableData(datasourceId, collectionDetail, dataList);

            log.debug("[定时采集任务] 数据查询成功 count={}", dataList.size());
            return dataList;

        } catch (Exception e) {
            log.error("[定时采集任务] 通过数据集查询数据失败: collectionId={}", collectionDetail.getId(), e);
            throw new IllegalStateException("通过数据集查询数据失败: collectionId=" + collectionDetail.getId(), e);
        }
    }

    /**
     * Mutates the rows in dataList in place. Exceptions propagate to queryDataByCollection, which
     * then discards the main rows as well and rethrows.
     */
    private void appendSubTableData(Long datasourceId, CollectionDTO collectionDetail, List<Map<String, Object>> dataList) throws Exception {
        // Fields of the main dataset; those of ARRAY type stand for sub-tables.
        List<DataFieldEntity> fields = dataFieldService.getTableFieldListByDataSetId(collectionDetail.getId());
        // Only fields whose type code equals the ARRAY code are kept; fields without a type are
        // skipped.
        List<DataFieldEntity> subTableFields = fields.stream()
                .filter(f -> f.getType() != null && f.getType().equals(DataTypeEnum.ARRAY.getCode()))
                .collect(Collectors.toList());
        // With no sub-table fields the rows are returned exactly as read.
        if (subTableFields.isEmpty()) {
            return;
        }

        for (DataFieldEntity subTableField : subTableFields) {
            // The child dataset must have the field's name and have the main dataset as parent.
            DataCollectionEntity subCollection = dataCollectionService.getOne(
                    Wrappers.<DataCollectionEntity>lambdaQuery()
                            .eq(DataCollectionEntity::getName, subTableField.getName())
                            .eq(DataCollectionEntity::getParentId, collectionDetail.getId())
            );
            // A missing child dataset skips only that field; the rows get no entry for it and the
            // other sub-tables still load.
            if (subCollection == null) {
                log.warn("[定时采集任务] 子数据集不存在, 跳过子表数据: subTable={}, parentId={}",
                        subTableField.getName(), collectionDetail.getId());
                continue;
            }

            List<DataFieldEntity> subFields = dataFieldService.getTableFieldListByDataSetId(subCollection.getId());
            // Picks the first child field whose fkModelId equals the main dataset id as the join
            // column, e.g. order_id, and falls back to main_id when none matches.
            String fkColumn = subFields.stream()
                    .filter(f -> f.getFkModelId() != null && f.getFkModelId().equals(collectionDetail.getId()))
                    .map(DataFieldEntity::getName)
                    .findFirst()
                    .orElse("main_id");

            // Lowercased the same way as the main table name.
            String subTableName = subCollection.getName().toLowerCase(Locale.ROOT);

            for (Map<String, Object> mainData : dataList) {
                // Rows without an id column get no sub-table entry.
                Object mainId = mainData.get("id");
                if (mainId == null) {
                    continue;
                }
                // 转义单引号，避免拼接条件被破坏
                String escapedMainId = mainId.toString().replace("'", "''");
                // Builds a condition such as order_id = '42', with quotes doubled so a value a'b
                // becomes 'a''b'. This runs one query per main row per sub-table, so 100 rows and
                // 2 sub-tables mean 200 queries.
                List<Map<String, Object>> subDataList = datasourceService.getDataList(
                        datasourceId, subTableName, fkColumn + " = '" + escapedMainId + "'");
                // Stores the child rows under the field name in the row map, so they travel into
                // the conversion parameters through putAll in buildConvertDTO.
                mainData.put(subTableField.getName(), subDataList);
            }
        }
    }

    /**
     * A null dataset id, or no binding found by the mapper, yields null and the caller's
     * no-datasource branch.
     */
    private Long resolveDatasourceIdByBindSql(Long collectionId) {
        if (collectionId == null) {
            return null;
        }
        return cjDataModelFieldBindSqlMapper.selectDsIdByModelId(collectionId);
    }

}
