/*
 * Sends task-completion callbacks to each task's callback URL and records the outcome.
 * executeCallback builds a JSON payload from the task, its input-parameter JSON and the latest
 * report record, then POSTs it. It writes the callback status and retry count back to the task row
 * and inserts a callback log entry. retryCallback and the batch scan processPendingCallbacks both
 * route through executeCallback, so each path shares the same status and retry bookkeeping, with
 * limits and switches read from TaskProperties.
 */
package com.weldanex.task.convert.service.impl;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.weldanex.task.convert.config.TaskProperties;
import com.weldanex.task.convert.entity.BusinessReportRecordEntity;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.entity.TaskLogEntity;
import com.weldanex.task.convert.mapper.BusinessReportRecordMapper;
import com.weldanex.task.convert.mapper.TaskLogMapper;
import com.weldanex.task.convert.mapper.TaskMapper;
import com.weldanex.task.convert.service.TaskCallbackService;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 回调服务实现
 */
@Service
public class TaskCallbackServiceImpl implements TaskCallbackService {

    private static final Logger log = LoggerFactory.getLogger(TaskCallbackServiceImpl.class);

    @Autowired
    private TaskMapper taskMapper;

    @Autowired
    private TaskLogMapper taskLogMapper;

    /**
     * Supplies the callback timeout in seconds, the maximum retry count, the two enable switches
     * and the scan batch size.
     */
    @Autowired
    private TaskProperties taskProperties;

    @Autowired
    private BusinessReportRecordMapper reportRecordMapper;

    @Override
    public boolean executeCallback(TaskEntity task) {
        // Tasks that do not need a callback get no request, no status change and no log row.
        if (task == null || !task.needCallback()) {
            return false;
        }

        String callbackUrl = task.getCallbackUrl();
        long startTime = System.currentTimeMillis();

        try {
            // 构建回调数据
            Map<String, Object> callbackData = buildCallbackData(task);
            // Hutool's JSONUtil serializes the body here, while parseInputParams reads the input
            // JSON with fastjson2.
            String requestBody = JSONUtil.toJsonStr(callbackData);

            log.info("\u7035\ue1b9\u5053\u5a75\ue1bc\ue0c6\u6fa7\u754c\u60b0\u705e\u82a5\u7900\u9420? taskId={}, url={}", task.getTaskId(), callbackUrl);

            // 发送回调
            HttpResponse response = HttpRequest.post(callbackUrl)
                    .timeout(taskProperties.getCallbackTimeoutSeconds() * 1000)
                    .header("Content-Type", "application/json")
                    .body(requestBody)
                    .execute();

            // Duration covers payload building, the HTTP round trip and reading the body, and is
            // stored in the log row.
            long duration = System.currentTimeMillis() - startTime;
            // Hutool's isOk treats only 2xx status codes as success, so redirects and error
            // statuses are counted as failures and consume a retry.
            boolean success = response.isOk();
            String responseBody = response.body();

            // 更新回调状态
            updateCallbackStatus(task, success, responseBody);

            // 记录日志
            taskLogMapper.insert(TaskLogEntity.callbackLog(task.getTaskId(), callbackUrl, 
                    success, responseBody, duration));

            if (success) {
                log.info("\u95b8\u30e7\u5060\u9428\u71bc\u5e4b\u93b0\ue100\ue760: taskId={}, duration={}ms", task.getTaskId(), duration);
            } else {
                log.warn("\u95b8\u30e7\u5060\u9428\u71b8\u5f84\u6748\ue0a5\u0415: taskId={}, status={}, response={}", 
                        task.getTaskId(), response.getStatus(), responseBody);
            }

            return success;

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            log.error("\u95b8\u30e7\u5060\u9428\u71b7\ue1e3\u934c\u6c31\u57d7: taskId={}, url={}, error={}", 
                    task.getTaskId(), callbackUrl, e.getMessage(), e);

            // 更新为失败状态
            updateCallbackStatus(task, false, e.getMessage());

            // 记录日志
            taskLogMapper.insert(TaskLogEntity.callbackLog(task.getTaskId(), callbackUrl, 
                    false, e.getMessage(), duration));

            return false;
        }
    }

    @Override
    public boolean retryCallback(String taskId) {
        TaskEntity task = taskMapper.selectById(taskId);
        if (task == null || !task.needCallback()) {
            return false;
        }

        // A null retry count is treated as zero, so fresh tasks start below the limit.
        int retryCount = task.getCallbackRetryCount() != null ? task.getCallbackRetryCount() : 0;
        // With a limit of 3, a task already at count 3 is marked failed without sending a request.
        if (retryCount >= taskProperties.getCallbackMaxRetryCount()) {
            log.warn("\u95b8\u30e7\u5060\u9428\u71bc\u67cc\u5ba5\u5822\u69f8\u6fde\u55cf\u525d\u93c6\u71b7\ue18f\u947c\u8235\u5f67\u5a11\u64b3\ufe6a\u59be? taskId={}, retryCount={}", taskId, retryCount);
            task.setCallbackStatus("failed");
            task.setUpdateTime(LocalDateTime.now());
            taskMapper.updateById(task);
            return false;
        }

        // 执行回调
        boolean result = executeCallback(task);

        // 如果失败，增加重试次数
        if (!result) {
            // executeCallback has already stored retryCount + 1 through updateCallbackStatus, so
            // this writes the same value again. The count ends one higher per failed retry.
            task.setCallbackRetryCount(retryCount + 1);
            taskMapper.updateById(task);
        }

        return result;
    }

    @Override
    public void processPendingCallbacks() {
        // Both the global switch and the callback switch must be on, otherwise the scan does
        // nothing.
        if (!taskProperties.isEnabled() || !taskProperties.isCallbackEnabled()) {
            return;
        }

        // 查询需要回调的任务
        List<TaskEntity> tasks = taskMapper.selectPendingCallbackTasks(
                taskProperties.getScanBatchSize());
        
        log.debug("\u95b9\u6bbf\u5045\u5bee\u5757\u5d1a\u93c9\u8de8\u7aa1\u95b8\u30e7\u5060\u9428\u71b8\u7992\u7487\u63d2\ue764: count={}", tasks.size());

        for (TaskEntity task : tasks) {
            try {
                // The boolean result is ignored because executeCallback has already persisted the
                // status. The catch keeps one failing task from stopping the rest of the batch.
                executeCallback(task);
            } catch (Exception e) {
                log.error("\u5a62\u8dfa\u5aee\u93ae\u5a47\u5d36\u9410\u5241\u6bb6\u5a34\u72ba\ue1e7\u6fee\u71b7\ue1e3\u934c\u6c31\u57d7: taskId={}", task.getTaskId(), e);
            }
        }
    }

    /**
     * 构建回调数据
     */
    private Map<String, Object> buildCallbackData(TaskEntity task) {
        // Missing parameters or task fields still produce keys with null values, so the receiver
        // sees a fixed set of keys.
        Map<String, Object> data = new HashMap<>(24);
        Map<String, Object> params = parseInputParams(task.getInputParams());

        data.put("taskId", task.getTaskId());
        data.put("mainTaskId", task.getParentTaskId());
        data.put("taskType", task.getTaskType());
        data.put("status", task.getStatus());
        // A reportId in the input parameters wins, and the task's bizId is used only when that
        // entry is absent or null.
        data.put("reportId", params.get("reportId") != null ? params.get("reportId") : task.getBizId());
        data.put("fileType", params.get("sourceFormat"));
        data.put("categoryCode", params.get("categoryCode"));
        data.put("categoryName", params.get("categoryName"));
        data.put("businessLineCode", params.get("businessLineCode"));
        data.put("businessLineName", params.get("businessLineName"));
        data.put("resultFilePath", task.getResultFilePath());
        data.put("resultFileName", task.getResultFileName());
        data.put("resultFileSize", task.getResultFileSize());

        // Any status other than exactly "success", including null, is reported as success=false
        // with the task's error message.
        if ("success".equals(task.getStatus())) {
            data.put("success", true);
            // 任务成功时，查询 docId
            data.put("docId", resolveDocId(task.getTaskId()));
        } else {
            data.put("success", false);
            data.put("errorMessage", task.getErrorMessage());
        }

        data.put("createTime", task.getCreateTime() != null ? task.getCreateTime().toString() : null);
        data.put("endTime", task.getEndTime() != null ? task.getEndTime().toString() : null);
        data.put("timestamp", System.currentTimeMillis());
        return data;
    }

    /**
     * 解析任务输入参数 JSON，便于回调携带业务分类信息。
     *
     * @param inputParams 任务输入参数 JSON
     * @return 参数 Map，解析失败时返回空 Map
     */
    private Map<String, Object> parseInputParams(String inputParams) {
        if (inputParams == null || inputParams.isBlank()) {
            // An empty map lets every params.get in buildCallbackData return null instead of
            // failing.
            return new HashMap<>();
        }
        try {
            Map<String, Object> map = JSON.parseObject(inputParams);
            return map != null ? map : new HashMap<>();
        } catch (Exception e) {
            // Malformed JSON is swallowed, so a bad input string only drops the business fields
            // from the payload.
            return new HashMap<>();
        }
    }

    /**
     * 通过任务 ID 查询最新的业务报告记录获取 docId。
     *
     * @param taskId 任务 ID
     * @return docId，未找到或查询失败则返回 null
     */
    private String resolveDocId(String taskId) {
        try {
            // Ordering by creation time descending and appending "limit 1" returns the newest
            // record for the task, so selectOne never sees several rows.
            BusinessReportRecordEntity record = reportRecordMapper.selectOne(
                    Wrappers.lambdaQuery(BusinessReportRecordEntity.class)
                            .eq(BusinessReportRecordEntity::getTaskId, taskId)
                            .orderByDesc(BusinessReportRecordEntity::getCreateTime)
                            .last("limit 1"));
            return record != null ? record.getDocId() : null;
        } catch (Exception e) {
            log.warn("\u95ba\u5c7b\u5132\u59b2\u6401\u5d36\u9410\u5241\u6bb6 docId \u5a62\u60f0\u7cbe\u7459? taskId={}, error={}", taskId, e.getMessage());
            // A lookup failure leaves docId null rather than aborting the callback.
            return null;
        }
    }

    /**
     * 更新回调状态
     */
    private void updateCallbackStatus(TaskEntity task, boolean success, String responseData) {
        if (success) {
            task.setCallbackStatus("success");
        } else {
            int retryCount = task.getCallbackRetryCount() != null ? task.getCallbackRetryCount() : 0;
            // Failures count up to the limit and then stop. With a limit of 3, failures at counts
            // 0, 1 and 2 set pending with counts 1, 2 and 3, and the next failure at count 3 sets
            // failed without incrementing.
            if (retryCount >= taskProperties.getCallbackMaxRetryCount()) {
                task.setCallbackStatus("failed");
            } else {
                task.setCallbackStatus("pending");
                task.setCallbackRetryCount(retryCount + 1);
            }
        }
        task.setUpdateTime(LocalDateTime.now());
        // updateById writes the whole entity, so other task fields changed in memory are persisted
        // as well.
        taskMapper.updateById(task);
    }
}
