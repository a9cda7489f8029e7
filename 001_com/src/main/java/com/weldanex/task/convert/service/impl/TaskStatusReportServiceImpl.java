/*
 * Posts the status of each phase of a conversion task as a JSON body to a configured HTTP
 * endpoint, with plain, retrying, asynchronous and business-id-returning variants. Failed posts go
 * into an in-memory queue, with counters keyed by document and phase, and a scheduled job drains
 * that queue in batches. Business ids and last successful reports are cached per document and
 * trimmed by an hourly job. All of this state lives in concurrent collections shared by caller
 * threads, the two executor threads and the scheduler. shutdown() stops the executor, after which
 * reportAsync and reportBatchAsync submissions are rejected.
 */
package com.weldanex.task.convert.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.weldanex.task.convert.config.TaskReportProperties;
import com.weldanex.task.convert.dto.TaskStatusReportDTO;
import com.weldanex.task.convert.enums.TaskPhase;
import com.weldanex.task.convert.service.TaskStatusReportService;
import com.weldanex.task.convert.util.TaskLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * 任务状态上报服务实现
 * 实现将转换任务的处理结果/状态上报给后端业务接口
 */
@Service
public class TaskStatusReportServiceImpl implements TaskStatusReportService {

    private static final Logger log = LoggerFactory.getLogger(TaskStatusReportServiceImpl.class);

    /**
     * Optional; when no bean exists the field stays null and every report path treats reporting as
     * disabled.
     */
    @Autowired(required = false)
    private TaskReportProperties taskReportProperties;

    // 重试配置
    private static final int DEFAULT_MAX_RETRY = 3;
    /**
     * Base of a linear backoff: the wait before attempt n+1 is this value times n+1.
     */
    private static final long RETRY_INTERVAL_MS = 1000;
    /**
     * Cap on the retry queue; cacheForRetry drops the oldest BATCH_SIZE entries once it is
     * reached.
     */
    private static final int MAX_PENDING_RECORDS = 10000;
    /**
     * Used both as the number of entries retried per scheduled run and as the number evicted when
     * the queue is full.
     */
    private static final int BATCH_SIZE = 50;

    // 待重试队列
    private final ConcurrentLinkedQueue<TaskStatusReportDTO> pendingReports = new ConcurrentLinkedQueue<>();
    
    // 重试计数器（key: docId_phase）
    private final ConcurrentHashMap<String, AtomicInteger> retryCountMap = new ConcurrentHashMap<>();
    
    // 缓存（key: docId）
    private final ConcurrentHashMap<String, Long> businessIdCache = new ConcurrentHashMap<>();
    /**
     * Holds the last successful report per docId; reports without a docId are never stored here.
     */
    private final ConcurrentHashMap<String, TaskStatusReportDTO> lastReportCache = new ConcurrentHashMap<>();
    
    // 异步执行器
    private final ExecutorService reportExecutor = Executors.newFixedThreadPool(2, r -> {
        // Both pool threads share this name and are daemon threads, so pending async reports do
        // not keep the JVM alive.
        Thread t = new Thread(r, "task-report-executor");
        t.setDaemon(true);
        return t;
    });

    @Override
    public boolean reportTaskStatus(TaskStatusReportDTO reportDTO) {
        // Disabled reporting counts as success: nothing is sent or queued, and the retry loops
        // stop at once.
        if (taskReportProperties == null || !taskReportProperties.isEnabled()) {
            log.debug("", reportDTO.getDocId(), reportDTO.getPhaseCode());
            return true;
        }

        String reportUrl = taskReportProperties.getReportUrl();
        // Unlike the disabled case, a missing URL counts as a failure and the DTO is queued for
        // the scheduled retry.
        if (StrUtil.isBlank(reportUrl)) {
            log.warn("[\u5a11\u64b3\ufe65\u6fee\u3089\u5d37\u93c9\u630e\u7d7b\u95ba\u582b\u4eaa\u9358\u3087\u7d14\u9422?docId={}", reportDTO.getDocId());
            cacheForRetry(reportDTO);
            return false;
        }

        try {
            // The body is built inside the try, so an exception while building it is also caught
            // and queued like a network failure.
            JSONObject requestBody = buildBusinessReport(reportDTO);
            
            log.info("", 
                    reportDTO.getDocId(), reportDTO.getPhaseDescription(), 
                    reportDTO.getBusinessId());

            // X-Request-Id falls back to taskId when docId is null. A null timeout setting means
            // 30000 ms, and a configured long value is narrowed with intValue.
            HttpResponse response = HttpRequest.post(reportUrl)
                    .header("Content-Type", "application/json")
                    .header("X-Request-Id", reportDTO.getDocId() != null ? reportDTO.getDocId() : reportDTO.getTaskId())
                    .header("X-Phase", reportDTO.getPhaseCode())
                    .timeout(taskReportProperties.getTimeoutMs() != null 
                            ? taskReportProperties.getTimeoutMs().intValue() : 30000)
                    .body(requestBody.toString())
                    .execute();

            int statusCode = response.getStatus();
            String responseBody = response.body();

            // Only 200 to 299 inclusive counts as success; any other status, for example 302 or
            // 500, is logged with the body and queued.
            if (statusCode >= 200 && statusCode < 300) {
                log.info("", 
                        reportDTO.getDocId(), reportDTO.getPhaseDescription(), statusCode);
                
                // 任务状态日志：上报成功
                TaskLogger.logInfo(String.format("",
                        reportDTO.getDocId(), reportDTO.getPhaseDescription()));
                
                // 移除重试缓存
                removeFromRetryCache(reportDTO);
                // On success the retry counter for this doc and phase is removed, but entries
                // already in the queue stay there.
                cacheLastReport(reportDTO);
                return true;
            }

            log.error("", 
                    reportDTO.getDocId(), reportDTO.getPhaseDescription(), statusCode, responseBody);
            cacheForRetry(reportDTO);
            return false;

        } catch (Exception e) {
            log.error("", 
                    reportDTO.getDocId(), reportDTO.getPhaseDescription(), e);
            // Timeouts, connection errors and body-building errors all end here and are queued, so
            // callers only see false.
            cacheForRetry(reportDTO);
            return false;
        }
    }

    /**
     * 构建业务报文
     */
    private JSONObject buildBusinessReport(TaskStatusReportDTO reportDTO) {
        JSONObject body = new JSONObject();
        
        body.set("docId", reportDTO.getDocId());
        body.set("ecardId", reportDTO.getEcardId());
        body.set("", reportDTO.getZjlx());
        body.set("", reportDTO.getZjhm());
        body.set("", reportDTO.getHzxm());
        body.set("", reportDTO.getYljgdm());
        body.set("", reportDTO.getYwsj());
        
        // 业务信息
        body.set("businessId", reportDTO.getBusinessId());
        body.set("busCode", reportDTO.getBusCode());
        body.set("busTypeCode", reportDTO.getBusTypeCode());
        body.set("busTypeName", reportDTO.getBusTypeName());
        body.set("businessLineId", reportDTO.getBusinessLineId());
        
        // 当前阶段
        body.set("phase", reportDTO.getPhaseCode());
        body.set("phaseDescription", reportDTO.getPhaseDescription());
        body.set("phaseOrder", reportDTO.getPhaseOrder());
        
        // 时间戳
        body.set("timestamp", reportDTO.getTimestamp() != null 
                ? reportDTO.getTimestamp().toString() 
                : LocalDateTime.now().toString());
        
        body.set("processType", reportDTO.getProcessType());
        body.set("templateId", reportDTO.getTemplateId());
        
        // OFD文件信息
        if (reportDTO.getOfdFilePath() != null) {
            // The nested file object is added only when a file path is set; the other file fields
            // may still be null inside it.
            JSONObject ofdInfo = new JSONObject();
            ofdInfo.set("filePath", reportDTO.getOfdFilePath());
            ofdInfo.set("fileName", reportDTO.getOfdFileName());
            ofdInfo.set("fileSize", reportDTO.getOfdFileSize());
            ofdInfo.set("pageCount", reportDTO.getOfdPageCount());
            ofdInfo.set("width", reportDTO.getOfdWidth());
            ofdInfo.set("height", reportDTO.getOfdHeight());
            body.set("", ofdInfo);
        }
        
        // 语义识别结果
        if (reportDTO.getSemanticResultPath() != null) {
            // Added only when a result path is set, in the same way as the file object above.
            JSONObject semanticInfo = new JSONObject();
            semanticInfo.set("filePath", reportDTO.getSemanticResultPath());
            semanticInfo.set("fileName", reportDTO.getSemanticFileName());
            semanticInfo.set("fileSize", reportDTO.getSemanticFileSize());
            body.set("semanticInfo", semanticInfo);
        }
        
        // 成功/失败状态
        body.set("success", reportDTO.getSuccess());
        // The error message is sent whenever success is not TRUE, which includes a null success
        // flag.
        if (!Boolean.TRUE.equals(reportDTO.getSuccess()) && reportDTO.getErrorMessage() != null) {
            body.set("errorMessage", reportDTO.getErrorMessage());
        }
        
        // 业务数据
        if (reportDTO.getBusinessData() != null && !reportDTO.getBusinessData().isEmpty()) {
            // Business data is left out when null or empty rather than sent as an empty value.
            body.set("businessData", reportDTO.getBusinessData());
        }
        
        return body;
    }

    @Override
    public boolean reportTaskStatusWithRetry(TaskStatusReportDTO reportDTO, int maxRetryCount) {
        // A count of zero or below falls back to 3 attempts; the count is total attempts, not
        // retries after the first.
        int retryCount = maxRetryCount > 0 ? maxRetryCount : DEFAULT_MAX_RETRY;
        int currentRetry = 0;

        while (currentRetry < retryCount) {
            currentRetry++;
            
            // Each failed attempt also queues the DTO through cacheForRetry, so three failed
            // attempts leave three queue entries.
            if (reportTaskStatus(reportDTO)) {
                return true;
            }
            
            if (currentRetry < retryCount) {
                log.info("", 
                        reportDTO.getDocId(), reportDTO.getPhaseDescription(), 
                        currentRetry + 1, retryCount);
                
                try {
                    // With 3 attempts the waits are 2000 ms after the first failure and 3000 ms
                    // after the second; no wait follows the last attempt.
                    TimeUnit.MILLISECONDS.sleep(RETRY_INTERVAL_MS * (currentRetry + 1));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and gives up at once; the final failure is still
                    // logged below.
                    Thread.currentThread().interrupt();
                    log.warn("", reportDTO.getDocId());
                    break;
                }
            }
        }

        log.error("", 
                reportDTO.getDocId(), reportDTO.getPhaseDescription(), retryCount);
        
        // 任务状态日志：上报重试耗尽，最终失败
        TaskLogger.logError("" + reportDTO.getPhaseDescription(),
                null);
        
        return false;
    }

    public static TaskStatusReportDTO buildReportDTO(String taskId, String parentTaskId, TaskPhase phase,
                                               TaskStatusReportDTO baseDTO) {
        // A non-null base is copied by a JSON round trip through Hutool, so changes to the result
        // do not touch baseDTO.
        TaskStatusReportDTO reportDTO = baseDTO != null
                ? JSONUtil.toBean(
                    JSONUtil.toJsonStr(baseDTO),
                    TaskStatusReportDTO.class)
                : new TaskStatusReportDTO();

        // Null arguments keep whatever the copied base held; a null phase leaves all four phase
        // fields unchanged.
        if (taskId != null) {
            reportDTO.setTaskId(taskId);
        }
        if (parentTaskId != null) {
            reportDTO.setParentTaskId(parentTaskId);
        }
        if (phase != null) {
            reportDTO.setPhase(phase);
            reportDTO.setPhaseCode(phase.getCode());
            reportDTO.setPhaseDescription(phase.getDescription());
            reportDTO.setPhaseOrder(phase.getOrder());
        }
        // The timestamp is always reset to now, even when the base already had one.
        reportDTO.setTimestamp(LocalDateTime.now());

        return reportDTO;
    }

    /**
     * Returns null for a null throwable; otherwise returns the full printed trace, including any
     * causes, as one string.
     */
    public static String getStackTraceAsString(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    @Override
    public Long reportTaskStatusAndGetBusinessId(TaskStatusReportDTO reportDTO) {
        // The key is docId, or taskId when docId is null, so it matches the key used by
        // reportTaskStatus only when docId is set.
        String cacheKey = buildCacheKey(reportDTO);
        Long cachedBusinessId = businessIdCache.get(cacheKey);
        
        if (cachedBusinessId != null) {
            log.debug("", 
                    reportDTO.getDocId(), cachedBusinessId);
            // The cached id is reused, but this phase is still reported.
            reportDTO.setBusinessId(cachedBusinessId);
            // The cached id is returned only if this report succeeds. With reporting disabled,
            // reportTaskStatus returns true, so the cached id comes back without a request.
            return reportTaskStatus(reportDTO) ? cachedBusinessId : null;
        }

        if (taskReportProperties == null || !taskReportProperties.isEnabled()) {
            log.debug("", 
                    reportDTO.getDocId(), reportDTO.getPhaseCode());
            // With reporting disabled, a generated id is cached and returned, so later phases for
            // the same key reuse it.
            Long mockId = generateMockBusinessId();
            businessIdCache.put(cacheKey, mockId);
            return mockId;
        }

        String reportUrl = taskReportProperties.getReportUrl();
        // Unlike reportTaskStatus, a blank URL here yields a generated id and queues nothing.
        if (StrUtil.isBlank(reportUrl)) {
            log.warn("[\u5a11\u64b3\ufe65\u6fee\u3089\u5d37\u93c9\u630e\u7d7b\u95ba\u582b\u4eaa\u9358\u3087\u7d14\u9422?docId={}", reportDTO.getDocId());
            Long mockId = generateMockBusinessId();
            businessIdCache.put(cacheKey, mockId);
            return mockId;
        }

        try {
            JSONObject requestBody = buildBusinessReport(reportDTO);
            
            log.info("", 
                    reportDTO.getDocId(), reportDTO.getPhaseDescription());

            HttpResponse response = HttpRequest.post(reportUrl)
                    .header("Content-Type", "application/json")
                    .header("X-Request-Id", reportDTO.getDocId() != null ? reportDTO.getDocId() : reportDTO.getTaskId())
                    .header("X-Phase", reportDTO.getPhaseCode())
                    .timeout(taskReportProperties.getTimeoutMs() != null 
                            ? taskReportProperties.getTimeoutMs().intValue() : 30000)
                    .body(requestBody.toString())
                    .execute();
            
            int statusCode = response.getStatus();
            String responseBody = response.body();
            
            if (statusCode >= 200 && statusCode < 300) {
                log.info("", 
                        reportDTO.getDocId(), reportDTO.getPhaseDescription(), statusCode);
                
                // 任务状态日志：上报成功
                TaskLogger.logInfo(String.format("",
                        reportDTO.getDocId(), reportDTO.getPhaseDescription()));
                
                // 解析businessId
                Long businessId = parseBusinessIdFromResponse(responseBody);
                // Only an id parsed from the response is cached; a success without one is not
                // cached, so the next call posts and parses again.
                if (businessId != null) {
                    businessIdCache.put(cacheKey, businessId);
                    reportDTO.setBusinessId(businessId);
                }
                
                removeFromRetryCache(reportDTO);
                cacheLastReport(reportDTO);
                
                // A 2xx response without a parsable id still returns a non-null generated id, so
                // the retry loop treats it as success.
                return businessId != null ? businessId : generateMockBusinessId();
            }

            log.error("", 
                    reportDTO.getDocId(), reportDTO.getPhaseDescription(), statusCode, responseBody);
            cacheForRetry(reportDTO);
            
            // Null signals failure to reportTaskStatusAndGetBusinessIdWithRetry; the DTO has
            // already been queued.
            return null;
            
        } catch (Exception e) {
            log.error("", 
                    reportDTO.getDocId(), reportDTO.getPhaseDescription(), e);
            cacheForRetry(reportDTO);
            return null;
        }
    }

    @Override
    public Long reportTaskStatusAndGetBusinessIdWithRetry(TaskStatusReportDTO reportDTO, int maxRetryCount) {
        int retryCount = maxRetryCount > 0 ? maxRetryCount : DEFAULT_MAX_RETRY;
        int currentRetry = 0;
        Long businessId = null;

        while (currentRetry < retryCount) {
            currentRetry++;
            
            // The business id is cached after the first success, so repeated calls for one key do
            // not parse a new id.
            businessId = reportTaskStatusAndGetBusinessId(reportDTO);
            if (businessId != null) {
                return businessId;
            }
            
            if (currentRetry < retryCount) {
                log.info("", 
                        reportDTO.getDocId(), reportDTO.getPhaseDescription(), 
                        currentRetry + 1, retryCount);
                
                try {
                    // Same linear backoff as reportTaskStatusWithRetry: 2000 ms, then 3000 ms, for
                    // three attempts.
                    TimeUnit.MILLISECONDS.sleep(RETRY_INTERVAL_MS * (currentRetry + 1));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    log.warn("", reportDTO.getDocId());
                    break;
                }
            }
        }

        log.error("", 
                reportDTO.getDocId(), reportDTO.getPhaseDescription(), retryCount);
        
        // 任务状态日志：上报重试耗尽，最终失败
        TaskLogger.logError("" + reportDTO.getPhaseDescription(),
                null);
        
        // Always null here, because a non-null result returns from inside the loop and the break
        // only follows a null result.
        return businessId;
    }

    @Override
    public void reportAsync(TaskStatusReportDTO reportDTO) {
        // Fire and forget: the Future is discarded, and failures are queued inside
        // reportTaskStatus. The catch only logs unexpected errors.
        reportExecutor.submit(() -> {
            try {
                reportTaskStatus(reportDTO);
            } catch (Exception e) {
                log.error("", reportDTO.getDocId(), e);
            }
        });
    }

    @Override
    public void reportBatchAsync(List<TaskStatusReportDTO> reportDTOs) {
        reportExecutor.submit(() -> {
            // The whole list runs as one task on one thread, in order; an exception for one DTO is
            // logged and the loop continues.
            for (TaskStatusReportDTO dto : reportDTOs) {
                try {
                    reportTaskStatus(dto);
                } catch (Exception e) {
                    log.error("", dto.getDocId(), e);
                }
            }
        });
    }

    /**
     * Runs 30 s after startup and then 60 s after each run ends, so runs never overlap.
     */
    @Scheduled(fixedDelay = 60000, initialDelay = 30000)
    public void retryPendingReports() {
        if (pendingReports.isEmpty()) {
            return;
        }

        log.info("", pendingReports.size());
        
        List<TaskStatusReportDTO> batch = new ArrayList<>();
        int count = 0;
        // The batch is drained before any retry, so entries that reportTaskStatus queues again go
        // to the tail and wait for the next run.
        while (!pendingReports.isEmpty() && count < BATCH_SIZE) {
            TaskStatusReportDTO dto = pendingReports.poll();
            if (dto != null) {
                batch.add(dto);
                count++;
            }
        }

        for (TaskStatusReportDTO dto : batch) {
            String key = buildRetryKey(dto);
            AtomicInteger retryCount = retryCountMap.get(key);
            
            // Trace: the first failure creates a counter at 0, and failed scheduled retries raise
            // it to 1, 2 and 3. At 3 the next run drops the entry and removes its counter. An
            // entry whose counter is absent is retried without being counted.
            if (retryCount != null && retryCount.get() >= DEFAULT_MAX_RETRY) {
                log.warn("", dto.getDocId());
                retryCountMap.remove(key);
                continue;
            }
            
            try {
                // A failed report is queued again by reportTaskStatus itself.
                boolean success = reportTaskStatus(dto);
                // reportTaskStatus catches its own exceptions and queues the DTO again on failure,
                // so only the counter is updated here.
                if (!success && retryCount != null) {
                    retryCount.incrementAndGet();
                }
            } catch (Exception e) {
                log.error("", dto.getDocId(), e);
                if (retryCount != null) {
                    retryCount.incrementAndGet();
                }
                // This path queues the DTO explicitly because the exception came out of
                // reportTaskStatus, which did not queue it.
                pendingReports.offer(dto);
            }
        }
    }

    @Scheduled(fixedDelay = 3600000, initialDelay = 60000)
    public void cleanupCache() {
        log.info("", 
                businessIdCache.size(), lastReportCache.size());
        
        // 清理业务ID缓存
        if (businessIdCache.size() > 10000) {
            // Trims down to 5000 entries: with 12000 entries, 7000 are removed. ConcurrentHashMap
            // iteration order is not insertion order, so the removed keys are arbitrary, not the
            // oldest.
            int removeCount = businessIdCache.size() - 5000;
            Iterator<String> iterator = businessIdCache.keySet().iterator();
            while (iterator.hasNext() && removeCount > 0) {
                iterator.next();
                iterator.remove();
                removeCount--;
            }
        }
        
        // 清理报告缓存
        if (lastReportCache.size() > 10000) {
            // Same trim to 5000 entries for the last-report cache, again in arbitrary key order.
            int removeCount = lastReportCache.size() - 5000;
            Iterator<String> iterator = lastReportCache.keySet().iterator();
            while (iterator.hasNext() && removeCount > 0) {
                iterator.next();
                iterator.remove();
                removeCount--;
            }
        }
    }

    /**
     * 缓存待重试的数据
     */
    private void cacheForRetry(TaskStatusReportDTO reportDTO) {
        // At 10000 entries the 50 oldest are polled off the head and lost without further retry,
        // keeping the queue near its cap.
        if (pendingReports.size() >= MAX_PENDING_RECORDS) {
            log.warn("", pendingReports.size());
            for (int i = 0; i < BATCH_SIZE; i++) {
                pendingReports.poll();
            }
        }
        
        pendingReports.offer(reportDTO);
        String key = buildRetryKey(reportDTO);
        // computeIfAbsent keeps an existing counter, so failing again does not reset the count
        // that the scheduled job raises.
        retryCountMap.computeIfAbsent(key, k -> new AtomicInteger(0));
        
        log.debug("", reportDTO.getDocId(), pendingReports.size());
    }

    private void removeFromRetryCache(TaskStatusReportDTO reportDTO) {
        String key = buildRetryKey(reportDTO);
        // Removes only the counter; queue entries for the same doc and phase are still retried by
        // the scheduled job.
        retryCountMap.remove(key);
    }

    private void cacheLastReport(TaskStatusReportDTO reportDTO) {
        // Skipped for null docId because getLastReport looks reports up by docId only.
        if (reportDTO.getDocId() != null) {
            lastReportCache.put(reportDTO.getDocId(), reportDTO);
        }
    }

    private String buildCacheKey(TaskStatusReportDTO reportDTO) {
        // Either value may be null; ConcurrentHashMap rejects null keys, so a DTO with neither id
        // throws inside the business-id paths.
        return reportDTO.getDocId() != null ? reportDTO.getDocId() : reportDTO.getTaskId();
    }

    private String buildRetryKey(TaskStatusReportDTO reportDTO) {
        String docId = reportDTO.getDocId() != null ? reportDTO.getDocId() : reportDTO.getTaskId();
        // For docId D1 and phase code P2 the key is D1_P2; with null docId the taskId is used. If
        // both are null, string concatenation yields the literal prefix null.
        return docId + "_" + reportDTO.getPhaseCode();
    }

    /**
     * 从响应中解析businessId
     */
    private Long parseBusinessIdFromResponse(String responseBody) {
        try {
            // A body that is not a JSON object, or is empty, makes parseObj throw, and the catch
            // turns that into null.
            JSONObject responseJson = JSONUtil.parseObj(responseBody);
            
            // 尝试从不同字段获取businessId
            if (responseJson.containsKey("businessId")) {
                return responseJson.getLong("businessId");
            }
            if (responseJson.containsKey("")) {
                return responseJson.getLong("");
            }
            // Checked only after the top-level keys are missing: a body like
            // {"data":{"businessId":42}} yields 42, while an array under data yields null.
            if (responseJson.containsKey("data")) {
                Object data = responseJson.get("data");
                if (data instanceof JSONObject) {
                    JSONObject dataObj = (JSONObject) data;
                    if (dataObj.containsKey("businessId")) {
                        return dataObj.getLong("businessId");
                    }
                    if (dataObj.containsKey("")) {
                        return dataObj.getLong("");
                    }
                }
            }
            
            return null;
        } catch (Exception e) {
            // Parse failures are logged with the raw body, and null is returned, so the caller
            // falls back to a generated id.
            log.warn("", responseBody, e);
            return null;
        }
    }

    private Long generateMockBusinessId() {
        // Current epoch milliseconds plus 0 to 9999: at time 1000000 the result falls between
        // 1000000 and 1009999. Two calls close together can return the same value.
        return System.currentTimeMillis() + new Random().nextInt(10000);
    }

    @Override
    public int getPendingCount() {
        // ConcurrentLinkedQueue.size() walks the whole queue, so this costs time in proportion to
        // the queue length.
        return pendingReports.size();
    }

    @Override
    public TaskStatusReportDTO getLastReport(String docId) {
        // A null docId throws NullPointerException because ConcurrentHashMap does not accept null
        // keys.
        return lastReportCache.get(docId);
    }

    @Override
    public Long getCachedBusinessId(String docId) {
        // Matches only keys built from a docId; ids cached under a taskId fallback are not found
        // by a docId.
        return businessIdCache.get(docId);
    }

    @Override
    public void shutdown() {
        // Waits up to 30 s for queued and running reports, then interrupts the rest. An interrupt
        // during the wait also forces shutdown and restores the flag.
        reportExecutor.shutdown();
        try {
            if (!reportExecutor.awaitTermination(30, TimeUnit.SECONDS)) {
                reportExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            reportExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
