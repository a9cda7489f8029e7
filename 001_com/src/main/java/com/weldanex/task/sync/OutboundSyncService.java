/*
 * Pushes each finished task's result to the downstream HTTP targets configured for its business
 * line, and records every delivery in a sync record table keyed by task and target.
 * dispatchOnReported builds one record per target, stored as PENDING, then sends it at once; send
 * and markFailed move the record to SENT or FAILED, and a failed record carries a next retry time
 * from the backoff table. scanAndResendFailed later claims due FAILED rows through an optimistic
 * update on update_time and sends them again. recoverStalePendingOnStartup and each scan move
 * long-idle PENDING rows back to FAILED so they are picked up again. manualResend lets an operator
 * create or re-send a record for one target, outside the enabled and business-line checks. Every
 * step also writes a task_log line of type sync.
 */
package com.weldanex.task.sync;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.weldanex.api.dto.DocumentResultVO;
import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.collect.processor.OfdProcessResult;
import com.weldanex.task.convert.entity.BusinessReportRecordEntity;
import com.weldanex.task.convert.entity.SyncOutboundRecordEntity;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.entity.TaskLogEntity;
import com.weldanex.task.convert.enums.TaskStatus;
import com.weldanex.task.convert.mapper.BusinessReportRecordMapper;
import com.weldanex.task.convert.mapper.SyncOutboundRecordMapper;
import com.weldanex.task.convert.mapper.TaskLogMapper;
import com.weldanex.task.convert.mapper.TaskMapper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

/**
 * 下游落地同步服务 —— 任务回传落地后主动推送。
 * <p>
 * 设计要点：
 * <ul>
 *   <li>数据库 UK({@code task_id}, {@code target_code}) 幂等是兜底；
 *   {@link #dispatchOnReported} 先 {@code selectCount} 判重，{@code insert} 再捕获 DuplicateKey 兜底；</li>
 *   <li>HTTP 2xx 且体 code=200/409 = ACK 成功；其它一律走退避重试；</li>
 *   <li>同步是外挂副流程 —— {@link #dispatchOnReported} 外层再套一层 try/catch，
 *   绝不影响主流程落地/回调；失败由 {@link #scanAndResendFailed} 定时补发。</li>
 * </ul>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OutboundSyncService {

    /**
     * Sent as the X-Med-Notify-Version header on every request.
     */
    private static final String NOTIFY_VERSION = "v1";
    /**
     * Goes into the payload's status field. It is separate from the record's own
     * PENDING/SENT/FAILED status column.
     */
    private static final String STATUS_SYNCED = "SYNCED";
    /**
     * Caps how many due rows one scan pass loads. It is appended as a raw LIMIT clause.
     */
    private static final int SCAN_BATCH = 20;
    /** 启动时翻转滞留 PENDING 记录的阈值（分钟）—— 早于此值视为上次进程重启前的"飞行中"。 */
    private static final int STALE_PENDING_MINUTES = 5;
    /**
     * Maximum length kept for response bodies, error messages and the startup error prefix.
     * Anything longer is cut and gets a truncation suffix.
     */
    private static final int TEXT_MAX = 2000;
    /**
     * Time of day only, used for the next-retry time shown in the warn log.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final SyncOutboundRecordMapper syncRecordMapper;
    private final TaskLogMapper taskLogMapper;
    private final TaskMapper taskMapper;
    private final BusinessReportRecordMapper reportRecordMapper;
    /**
     * Supplies the enabled switch, the per-business-line target list, and the per-target timeout,
     * retry limit, secret and storage-key flag.
     */
    private final SyncProperties syncProperties;

    // ==================== 主流程入口 ====================

    /**
     * 落地上报成功后同步分发到目标。
     * <p>
     * <b>外层整体吞异常</b>：任何异常只记录，绝不向上抛 —— 下游同步不得影响主流程落地/回调。
     * 命中 0 个目标直接返回。
     */
    public void dispatchOnReported(CollectContext context, OfdProcessResult processResult, DocumentResultVO resultVO) {
        // taskId is read before the try block so the catch can still log it. When context is null
        // it stays null.
        String taskId = context != null ? context.getTaskId() : null;
        try {
            if (context == null || processResult == null || resultVO == null) {
                return;
            }
            if (!syncProperties.isEnabled()) {
                return;
            }
            // The resolved list may contain several targets. Each target is handled and isolated
            // separately in dispatchToTarget.
            List<SyncProperties.Target> targets = syncProperties.resolveTargets(context.getBusinessLineCode());
            if (targets.isEmpty()) {
                return; // 无目标可打，直接短路
            }
            // This source value is stored on the record and put in the payload. It is never
            // recomputed on resend.
            String source = context.isConvertMode() ? "CONVERT" : "PRINT";
            for (SyncProperties.Target target : targets) {
                dispatchToTarget(context, processResult, resultVO, source, target);
            }
        } catch (Exception ex) {
            // 兜底 —— 绝不影响主流程
            log.error("[下游同步] 派发异常(不影响主流程): taskId={}", taskId, ex);
            // saveSyncLog swallows its own failures, so this catch can never throw back into the
            // caller.
            saveSyncLog(taskId, "error",
                    "下游同步派发异常: " + truncate(ex.getMessage(), 500));
        }
    }

    /** 单目标处理：幂等判重/组装/建单/发起；异常吞掉，不影响该任务的其它目标。 */
    private void dispatchToTarget(CollectContext context, OfdProcessResult processResult,
                                  DocumentResultVO resultVO, String source, SyncProperties.Target target) {
        String taskId = context.getTaskId();
        String code = target.getCode();
        try {
            // A blank code or URL only logs a warning and returns. No record is created, so
            // nothing will ever retry this target for this task.
            if (StrUtil.isBlank(code) || StrUtil.isBlank(target.getUrl())) {
                saveSyncLog(taskId, "warn", "目标配置不完整(code/url为空)，跳过");
                return;
            }
            if (!isValidHttpUrl(target.getUrl())) {
                saveSyncLog(taskId, "warn", "目标 " + code + " 地址非 http/https，跳过: " + target.getUrl());
                return;
            }
            // 幂等第一道(应用层预判重，省一次生成/insert；insert 仍靠 UK 兜底并发)
            Long exists = syncRecordMapper.selectCount(new LambdaQueryWrapper<SyncOutboundRecordEntity>()
                    .eq(SyncOutboundRecordEntity::getTaskId, taskId)
                    .eq(SyncOutboundRecordEntity::getTargetCode, code));
            // A row in any status, including FAILED, blocks a new first send. Failed rows are only
            // retried by the scan or by manualResend.
            if (exists != null && exists > 0L) {
                return; // 已有记录（任意状态）：不重发
            }

            // A null flag counts as true, so storage keys are included unless the target
            // explicitly sets false.
            boolean withStorageKeys = target.getWithStorageKeys() == null || target.getWithStorageKeys();
            // The payload is built once and stored. Resends reuse this stored JSON and only
            // replace its timestamp.
            String payload = buildPayload(context, processResult, resultVO, source, code, withStorageKeys);
            SyncOutboundRecordEntity record = buildRecord(context, processResult, resultVO, source, target, payload);

            try {
                // The record must be inserted before send runs. send persists state with
                // updateById, which needs the id that the insert assigns.
                syncRecordMapper.insert(record);
            } catch (DuplicateKeyException dup) {
                // UK 兜底：并发重复建单时已有记录
                log.info("[下游同步] 重复建单(撞UK)，跳过: taskId={}, target={}", taskId, code);
                // The other writer owns delivery for this task and target. Returning here avoids a
                // second send.
                return;
            }
            // The record is inserted as PENDING. If the process dies before send finishes, it
            // stays PENDING until the stale-PENDING flip turns it back to FAILED.
            saveSyncLog(taskId, "info", "建单 target=" + code + " source=" + source);

            // 首发
            send(record, target.getSecret());
        } catch (Exception targetEx) {
            log.error("[下游同步] 目标 {} 处理异常: taskId={}", code, taskId, targetEx);
            saveSyncLog(taskId, "error",
                    "目标 " + code + " 同步处理异常: " + truncate(targetEx.getMessage(), 500));
        }
    }

    // ==================== 发送与状态机 ====================

    /** 发送一次（首发/重发/手动补发共用）。命中 2xx+ACK 才算 SENT；其它全部走退避重试。 */
    private void send(SyncOutboundRecordEntity record, String secret) {
        String taskId = record.getTaskId();
        // start is taken before payload parsing and signing, so the logged duration covers those
        // steps as well as the HTTP call.
        long start = System.currentTimeMillis();
        try {
            // 请求级 timestamp 同时用于 X-Med-Timestamp、body.timestamp 与签名
            long ts = System.currentTimeMillis();
            // payload 是 JSON 字符串 → 解析 JSONObject 后仅覆盖 timestamp 字段 → 重新序列化为 body
            JSONObject body = JSON.parseObject(record.getPayload());
            // The same ts value goes into the body, the X-Med-Timestamp header and the signed
            // string. A receiver can then check that they match.
            body.put("timestamp", ts);
            // The signature covers this exact serialized string, so the request body must be
            // rawBody and not be re-serialized.
            String rawBody = JSON.toJSONString(body);
            // resolveTimeoutSeconds returns seconds and Hutool's timeout takes milliseconds. For
            // example, 10 becomes 10000 ms.
            HttpRequest request = HttpRequest.post(record.getTargetUrl())
                    .timeout(syncProperties.resolveTimeoutSeconds(syncProperties.findTarget(record.getTargetCode())) * 1000)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("X-Med-Target", record.getTargetCode())
                    .header("X-Med-Timestamp", String.valueOf(ts))
                    .header("X-Med-Notify-Version", NOTIFY_VERSION);
            // The signature is the lowercase hex of HMAC-SHA256 over ts, a newline, then rawBody,
            // keyed with the UTF-8 bytes of the secret.
            if (StrUtil.isNotBlank(secret)) {
                // 签名串用请求级 ts，与 body.timestamp 同值
                String sign = new HMac(HmacAlgorithm.HmacSHA256, secret.getBytes(StandardCharsets.UTF_8))
                        .digestHex(ts + "\n" + rawBody);
                request.header("X-Med-Sign", sign);
            } else {
                // 无 secret 时不签名发送，但必须留痕，方便排障定位
                saveSyncLog(taskId, "warn", "按无签名发送(nosecret，规则未配置或已删除): target=" + record.getTargetCode());
            }
            // try-with-resources closes the response whatever the outcome.
            try (HttpResponse response = request.body(rawBody).execute()) {
                int httpStatus = response.getStatus();
                // The ACK check below runs on this possibly truncated body. A body longer than
                // TEXT_MAX has the suffix appended before it is parsed.
                String respBody = truncate(response.body(), TEXT_MAX);
                long duration = System.currentTimeMillis() - start;
                // Both conditions must hold. Hutool's isOk means a 2xx status, and the JSON body
                // must carry code 200 or 409. A 2xx response with any other code is retried.
                boolean ok = response.isOk() && isAckSuccess(respBody);
                if (ok) {
                    markSent(record, respBody);
                    saveSyncLog(taskId, "info", "同步成功 target=" + record.getTargetCode()
                            + " http=" + httpStatus + " duration=" + duration + "ms resp=" + respBody);
                } else {
                    // The HTTP status and response body become the error message. markFailed
                    // truncates the combined text again.
                    markFailed(record, "HTTP " + httpStatus + " " + respBody, null);
                }
            }
        } catch (Exception ex) {
            // 超时/拒绝连接/UnknownHost 等不抛出 —— 登记失败走重试
            markFailed(record, truncate(ex.getMessage(), 500), null);
        }
    }

    /** ACK 判定：响应体 code=200(接收成功)或 409(幂等冲突=已收到) 记 SENT。 */
    private boolean isAckSuccess(String respBody) {
        try {
            // An empty or non-JSON body either returns null or throws. Both cases count as no ACK.
            JSONObject json = JSON.parseObject(respBody);
            if (json == null) {
                return false;
            }
            Integer code = json.getInteger("code");
            // 409 is treated as success because the receiver already holds this delivery. For
            // example, {"code":409} marks the record SENT.
            return code != null && (code == 200 || code == 409);
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Clears nextRetryTime, so the scan's isNotNull filter never selects a SENT row again.
     */
    private void markSent(SyncOutboundRecordEntity record, String responseBody) {
        record.setStatus("SENT");
        record.setResponseBody(responseBody);
        record.setErrorMessage(null);
        record.setNextRetryTime(null);
        record.setEndTime(LocalDateTime.now());
        record.setUpdateTime(LocalDateTime.now());
        // updateById writes the whole entity, including the update_time set just above.
        syncRecordMapper.updateById(record);
    }

    /**
     * Both outcomes keep status FAILED. The only difference is nextRetryTime: null means retries
     * are exhausted and the scan will skip the row, while a time means the row becomes due again.
     */
    private void markFailed(SyncOutboundRecordEntity record, String msg, String extraNote) {
        String taskId = record.getTaskId();
        String code = record.getTargetCode();
        // A null retry count is treated as 0, so the first failure records 1.
        int retryCount = (record.getRetryCount() != null ? record.getRetryCount() : 0) + 1;
        int maxRetry = syncProperties.resolveMaxRetry(syncProperties.findTarget(code));
        // A null msg, such as an exception with no message, truncates to null and is concatenated
        // as the text "null".
        String errMsg = truncate(msg, TEXT_MAX) + (extraNote != null ? " | " + extraNote : "");
        record.setRetryCount(retryCount);
        record.setErrorMessage(errMsg);
        record.setUpdateTime(LocalDateTime.now());
        // Example with maxRetry 3: the third failure reaches 3/3. The record gets an end time and
        // no next retry, and an error is logged.
        if (retryCount >= maxRetry) {
            record.setStatus("FAILED");
            record.setNextRetryTime(null);
            record.setEndTime(LocalDateTime.now());
            syncRecordMapper.updateById(record);
            saveSyncLog(taskId, "error", "同步重试耗尽 target=" + code
                    + " (" + retryCount + "/" + maxRetry + "): " + errMsg);
        } else {
            // Example: the second failure waits backoff(2), which is 5 minutes, so the row is due
            // at now plus 5 minutes.
            LocalDateTime nextRetry = LocalDateTime.now().plus(backoff(retryCount));
            record.setStatus("FAILED");
            record.setNextRetryTime(nextRetry);
            record.setEndTime(null);
            syncRecordMapper.updateById(record);
            saveSyncLog(taskId, "warn", "同步失败 target=" + code
                    + " (" + retryCount + "/" + maxRetry + "): " + errMsg
                    + "，" + TIME_FMT.format(nextRetry) + " 重发");
        }
    }

    /** 退避：1min / 5min / 15min / 1h。 */
    private Duration backoff(int retryCount) {
        // retryCount is the count after incrementing. It is 1 on the first failure, and 4 and
        // above all map to one hour.
        return switch (retryCount) {
            case 1 -> Duration.ofSeconds(60);
            case 2 -> Duration.ofMinutes(5);
            case 3 -> Duration.ofMinutes(15);
            default -> Duration.ofHours(1);
        };
    }

    // ==================== 定时重发扫描 ====================

    /**
     * 定时补发扫描。
     * <p>
     * 多实例重复扫到同一记录时用 {@code updateTime} 乐观锁抢单：
     * 只有把 update_time 改成新值成功(affected=1)的才真正发送，其它实例跳过。
     */
    public void scanAndResendFailed() {
        if (!syncProperties.isEnabled()) {
            return;
        }
        // 进程异常退出时滞留的 PENDING 记录：超阈值翻回 FAILED 且立即到点，由本轮/下轮捡起
        syncRecordMapper.update(null, stalePendingToFailed());
        // Only FAILED rows with a non-null retry time that has passed are selected, oldest update
        // first. Rows exhausted by markFailed have a null time and never appear here.
        List<SyncOutboundRecordEntity> rows = syncRecordMapper.selectList(
                new LambdaQueryWrapper<SyncOutboundRecordEntity>()
                        .eq(SyncOutboundRecordEntity::getStatus, "FAILED")
                        .isNotNull(SyncOutboundRecordEntity::getNextRetryTime)
                        .le(SyncOutboundRecordEntity::getNextRetryTime, LocalDateTime.now())
                        .orderByAsc(SyncOutboundRecordEntity::getUpdateTime)
                        .last("LIMIT " + SCAN_BATCH));
        if (rows.isEmpty()) {
            return;
        }
        log.info("[下游同步] 重发扫描: 到点记录 count={}", rows.size());
        for (SyncOutboundRecordEntity row : rows) {
            try {
                LocalDateTime now = LocalDateTime.now();
                // This conditional update is the claim. It succeeds only if the row is still
                // FAILED with the exact update_time read above. Another instance that claimed the
                // row has changed update_time, so here the update affects 0 rows.
                int updated = syncRecordMapper.update(null,
                        new LambdaUpdateWrapper<SyncOutboundRecordEntity>()
                                .eq(SyncOutboundRecordEntity::getId, row.getId())
                                .eq(SyncOutboundRecordEntity::getStatus, "FAILED")
                                .eq(SyncOutboundRecordEntity::getUpdateTime, row.getUpdateTime())
                                .set(SyncOutboundRecordEntity::getStatus, "PENDING")
                                .set(SyncOutboundRecordEntity::getUpdateTime, now));
                if (updated <= 0) {
                    continue; // 已被其它实例抢走
                }
                // The in-memory row is synced with what was written, so markSent and markFailed,
                // which write the whole entity, do not restore the old status or time.
                row.setStatus("PENDING");
                row.setUpdateTime(now);
                // 秘钥动态解析；规则已删除 → null → 按无签名发送(留 warn)，不阻断投递
                SyncProperties.Target current = syncProperties.findTarget(row.getTargetCode());
                String secret = current != null ? current.getSecret() : null;
                send(row, secret);
            } catch (Exception ex) {
                log.error("[下游同步] 重发异常: id={}, target={}", row.getId(), row.getTargetCode(), ex);
                // 已被改 PENDING → 兜底回 FAILED + 立即到点，下轮捡起，避免卡 PENDING
                forceBackToFailed(row);
            }
        }
    }

    /** 把可能卡在 PENDING 的记录回滚为 FAILED + 立即到点，由下一轮重新捡起。 */
    private void forceBackToFailed(SyncOutboundRecordEntity row) {
        try {
            // The update is guarded on PENDING, so a row that send already moved to SENT or FAILED
            // is left alone.
            syncRecordMapper.update(null, new LambdaUpdateWrapper<SyncOutboundRecordEntity>()
                    .eq(SyncOutboundRecordEntity::getId, row.getId())
                    .eq(SyncOutboundRecordEntity::getStatus, "PENDING")
                    .set(SyncOutboundRecordEntity::getStatus, "FAILED")
                    .set(SyncOutboundRecordEntity::getNextRetryTime, LocalDateTime.now())
                    .set(SyncOutboundRecordEntity::getUpdateTime, LocalDateTime.now()));
        } catch (Exception inner) {
            log.error("[下游同步] PENDING 翻回 FAILED 失败: id={}", row.getId(), inner);
        }
    }

    // ==================== 启动恢复 ====================

    /**
     * 应用就绪后翻转滞留 PENDING 记录 → FAILED 且立即到点。
     * <p>
     * 进程异常退出时 PENDING 记录可能卡死；按 STALE_PENDING_MINUTES 阈值筛选，
     * 由下一轮 {@link #scanAndResendFailed} 捡起重发。
     */
    @EventListener(ApplicationReadyEvent.class)
    public void recoverStalePendingOnStartup() {
        try {
            // This reuses the shared stale filter, so PENDING rows updated within the last
            // STALE_PENDING_MINUTES are left alone. Such rows may still be in flight on another
            // instance.
            int updated = syncRecordMapper.update(null, stalePendingToFailed()
                    // 追加前缀保留"曾卡 PENDING"痕迹
                    .setSql("error_message = left('进程重启前PENDING滞留，启动翻转自动重试 | ' "
                            + "|| coalesce(error_message, ''), " + TEXT_MAX + ")"));
            if (updated > 0) {
                log.warn("[下游同步] 启动翻转滞留 PENDING 记录: rows={}", updated);
            }
            // 输出当前同步通道配置快照
            log.info("[下游同步] 同步通道就绪: enabled={}, 全局targets={}, 黑名单={}, 追加rules={}",
                    syncProperties.isEnabled(),
                    syncProperties.getTargets().size(),
                    syncProperties.getExcludeBusinessLineCodes().size(),
                    syncProperties.getRules().size());
        } catch (Exception ex) {
            log.error("[下游同步] 启动 PENDING 翻转失败", ex);
        }
    }

    /** 更新超过 STALE_PENDING_MINUTES 未动的 PENDING 记录 → FAILED 且立即到点。 */
    private LambdaUpdateWrapper<SyncOutboundRecordEntity> stalePendingToFailed() {
        // Cutoff example: a scan at 10:00 flips PENDING rows whose update_time is before 09:55.
        // The new next_retry_time equals now, so the row is due at once.
        return new LambdaUpdateWrapper<SyncOutboundRecordEntity>()
                .eq(SyncOutboundRecordEntity::getStatus, "PENDING")
                .lt(SyncOutboundRecordEntity::getUpdateTime, LocalDateTime.now().minusMinutes(STALE_PENDING_MINUTES))
                .set(SyncOutboundRecordEntity::getStatus, "FAILED")
                .set(SyncOutboundRecordEntity::getNextRetryTime, LocalDateTime.now())
                .set(SyncOutboundRecordEntity::getUpdateTime, LocalDateTime.now());
    }

    // ==================== 手动补发 / 查询 ====================

    /** 手动补发结果。 */
    @lombok.Getter
    public static class SyncDispatchResult {
        /** 单记录(存在或新建)。 */
        private final SyncOutboundRecordEntity record;
        /** 此前已存在记录。 */
        private final boolean alreadyExists;
        /** 本次触发了一次真实发送。 */
        private final boolean sent;

        /**
         * alreadyExists=true with sent=false means nothing was sent: either the row was SENT or
         * PENDING, or a concurrent insert won.
         */
        public SyncDispatchResult(final SyncOutboundRecordEntity record, final boolean alreadyExists,
                final boolean sent) {
            this.record = record;
            this.alreadyExists = alreadyExists;
            this.sent = sent;
        }
    }

    /**
     * 手动补发指定目标。
     * <ul>
     *   <li>任务不存在/非 SUCCESS → 抛 IllegalArgumentException；</li>
     *   <li>手动补发不看 enabled/黑名单，仅幂等去重(非 FAILED 不二次发)；</li>
     *   <li>建单时反查 task / report_record 补 payload 兜底字段。</li>
     * </ul>
     */
    public SyncDispatchResult manualResend(String taskId, String targetCode, String targetUrl, String secret) {
        // Unlike automatic dispatch, bad input here throws instead of being logged and skipped.
        // The caller sees the IllegalArgumentException.
        if (StrUtil.isBlank(taskId) || StrUtil.isBlank(targetCode) || StrUtil.isBlank(targetUrl)) {
            throw new IllegalArgumentException("taskId/targetCode/targetUrl 均必填");
        }
        if (!isValidHttpUrl(targetUrl)) {
            throw new IllegalArgumentException("targetUrl 仅支持 http/https");
        }
        TaskEntity task = taskMapper.selectById(taskId);
        if (task == null) {
            throw new IllegalArgumentException("任务不存在: " + taskId);
        }
        // The task status is compared with the SUCCESS enum's code, so a null task status also
        // fails this check.
        if (!TaskStatus.SUCCESS.getCode().equals(task.getStatus())) {
            throw new IllegalArgumentException("仅 SUCCESS 任务允许手动补发，当前状态: " + task.getStatus());
        }

        SyncOutboundRecordEntity existing = syncRecordMapper.selectOne(
                new LambdaQueryWrapper<SyncOutboundRecordEntity>()
                        .eq(SyncOutboundRecordEntity::getTaskId, taskId)
                        .eq(SyncOutboundRecordEntity::getTargetCode, targetCode));
        if (existing != null) {
            // Only the retry count is reset. The next failure therefore counts as 1/maxRetry again
            // and restarts the backoff from one minute.
            if ("FAILED".equals(existing.getStatus())) {
                // 失败记录 → 重置 retry_count 重发
                existing.setRetryCount(0);
                existing.setUpdateTime(LocalDateTime.now());
                // The stored payload and target URL are reused. The targetUrl argument is ignored
                // for an existing record.
                syncRecordMapper.updateById(existing);
                saveSyncLog(taskId, "info", "人工补发 target=" + targetCode);
                send(existing, resolveManualSecret(secret, targetCode));
                return new SyncDispatchResult(existing, true, true);
            }
            // 已 SENT/PENDING → 幂等返回
            return new SyncDispatchResult(existing, true, false);
        }

        // 无记录 → 手动触发建单
        SyncOutboundRecordEntity record = buildRecordFromTask(task, targetCode, targetUrl);
        try {
            syncRecordMapper.insert(record);
        } catch (DuplicateKeyException dup) {
            // 并发场景：同时已被建单 → 当作已存在处理
            SyncOutboundRecordEntity raced = syncRecordMapper.selectOne(
                    new LambdaQueryWrapper<SyncOutboundRecordEntity>()
                            .eq(SyncOutboundRecordEntity::getTaskId, taskId)
                            .eq(SyncOutboundRecordEntity::getTargetCode, targetCode));
            // raced is whatever the winner inserted. It is returned as existing, and nothing is
            // sent from this call.
            return new SyncDispatchResult(raced, true, false);
        }
        saveSyncLog(taskId, "info", "建单(手动) target=" + targetCode);
        // The secret argument wins over config. resolveManualSecret falls back to the configured
        // target's secret only when the argument is blank.
        send(record, resolveManualSecret(secret, targetCode));
        return new SyncDispatchResult(record, false, true);
    }

    /** 任务详情页同步历史（读库不实时调目标）。 */
    public List<SyncOutboundRecordEntity> listByTaskId(String taskId) {
        // Returns an immutable empty list for a blank id instead of querying.
        if (StrUtil.isBlank(taskId)) {
            return List.of();
        }
        // Returns every target's record for the task, oldest first by creation time.
        return syncRecordMapper.selectList(new LambdaQueryWrapper<SyncOutboundRecordEntity>()
                .eq(SyncOutboundRecordEntity::getTaskId, taskId)
                .orderByAsc(SyncOutboundRecordEntity::getCreateTime));
    }

    // ==================== payload 组装 ====================

    /**
     * 组装下发 payload —— 落地/回调公共字段 ⊕ 下游同步增补。
     * <p>status 固定 SYNCED；withStorageKeys 控是否带 storage 段(storageType/storagePath/sm4KeyHex/sm3Hash)。
     * 使用 {@link JSONWriter.Feature#WriteMapNullValue} 保留 null，保证接收方键齐全。
     */
    private String buildPayload(CollectContext context, OfdProcessResult processResult, DocumentResultVO resultVO,
                                String source, String targetCode, boolean withStorageKeys) {
        // LinkedHashMap keeps insertion order, so the JSON keys appear in exactly this order.
        Map<String, Object> payload = new LinkedHashMap<>();
        // 落地/回调公共层
        payload.put("taskId", context.getTaskId());
        payload.put("mainTaskId", context.getMainTaskId());
        payload.put("reportId", context.getReportId());
        payload.put("docId", resultVO.getDocId());
        // Numeric file and index ids are sent as strings. A null id stays a JSON null.
        payload.put("fileId", resultVO.getFileId() != null ? String.valueOf(resultVO.getFileId()) : null);
        payload.put("indexId", resultVO.getIndexId() != null ? String.valueOf(resultVO.getIndexId()) : null);
        payload.put("source", source);
        payload.put("resultFilePath", processResult.getResultFileUrl());
        payload.put("resultFileName", processResult.getResultFileName());
        payload.put("resultFileSize", processResult.getResultFileSize());
        payload.put("resultPageCount", processResult.getTotalPages());
        if (withStorageKeys) {
            Map<String, Object> storage = new LinkedHashMap<>();
            storage.put("storageType", processResult.getStorageType());
            // storagePath repeats resultFilePath. Both come from getResultFileUrl.
            storage.put("storagePath", processResult.getResultFileUrl());
            storage.put("sm4KeyHex", processResult.getSm4KeyHex());
            storage.put("sm3Hash", processResult.getSm3Hash());
            payload.put("storage", storage);
        }
        payload.put("fileType", context.getSourceFormat());
        payload.put("categoryCode", context.getCategoryCode());
        payload.put("categoryName", context.getCategoryName());
        payload.put("businessLineCode", context.getBusinessLineCode());
        payload.put("businessLineName", context.getBusinessLineName());
        payload.put("businessData", context.getBusinessData());
        // 下游同步增补
        payload.put("targetCode", targetCode);
        payload.put("status", STATUS_SYNCED);
        // timestamp 由 send() 发送时注入

        return JSON.toJSONString(payload, JSONWriter.Feature.WriteMapNullValue);
    }

    private SyncOutboundRecordEntity buildRecord(CollectContext context, OfdProcessResult processResult,
                                                 DocumentResultVO resultVO, String source,
                                                 SyncProperties.Target target, String payload) {
        SyncOutboundRecordEntity record = new SyncOutboundRecordEntity();
        record.setTaskId(context.getTaskId());
        record.setMainTaskId(context.getMainTaskId());
        record.setSource(source);
        record.setTargetCode(target.getCode());
        record.setTargetUrl(target.getUrl());
        record.setDocId(resultVO.getDocId());
        record.setFileId(resultVO.getFileId() != null ? String.valueOf(resultVO.getFileId()) : null);
        record.setIndexId(resultVO.getIndexId() != null ? String.valueOf(resultVO.getIndexId()) : null);
        record.setReportId(context.getReportId());
        record.setResultFilePath(processResult.getResultFileUrl());
        record.setResultFileName(processResult.getResultFileName());
        record.setResultFileSize(processResult.getResultFileSize());
        record.setResultPageCount(processResult.getTotalPages());
        record.setStorageType(processResult.getStorageType());
        record.setStoragePath(processResult.getResultFileUrl());
        record.setSm4KeyHex(processResult.getSm4KeyHex());
        record.setSm3Hash(processResult.getSm3Hash());
        record.setPayload(payload);
        // Every new record starts as PENDING with zero retries and equal create and update times.
        // The scan and the stale flip rely on these values.
        record.setStatus("PENDING");
        record.setRetryCount(0);
        record.setCreateTime(LocalDateTime.now());
        record.setUpdateTime(LocalDateTime.now());
        return record;
    }

    /**
     * 手动补发建单——从 task 反查原上下文补 payload 兜底字段。
     * <p>复用该任务最近一条同步记录的 docId/fileId/indexId/source 等(如有)，
     * 无则从 business_report_record 反查；两边都为空 → 字段缺省 null(不阻断建单)。
     */
    private SyncOutboundRecordEntity buildRecordFromTask(TaskEntity task, String targetCode, String targetUrl) {
        Map<String, Object> params = parseInputParams(task.getInputParams());
        // A missing processType becomes the text "null" through String.valueOf, so it falls
        // through to PRINT.
        String source = "convert".equalsIgnoreCase(String.valueOf(params.get("processType"))) ? "CONVERT" : "PRINT";
        SyncOutboundRecordEntity record = new SyncOutboundRecordEntity();
        record.setTaskId(task.getTaskId());
        record.setMainTaskId(task.getParentTaskId());
        record.setSource(source);
        record.setTargetCode(targetCode);
        record.setTargetUrl(targetUrl);
        record.setReportId(asString(params.get("reportId")));
        record.setResultFilePath(task.getResultFilePath());
        record.setResultFileName(task.getResultFileName());
        record.setResultFileSize(task.getResultFileSize());
        record.setStatus("PENDING");
        record.setRetryCount(0);
        record.setCreateTime(LocalDateTime.now());
        record.setUpdateTime(LocalDateTime.now());

        // 兜底：复用该任务最近一条同步记录(若有)
        SyncOutboundRecordEntity prior = syncRecordMapper.selectOne(
                new LambdaQueryWrapper<SyncOutboundRecordEntity>()
                        .eq(SyncOutboundRecordEntity::getTaskId, task.getTaskId())
                        .orderByDesc(SyncOutboundRecordEntity::getCreateTime)
                        .last("LIMIT 1"));
        if (prior != null) {
            // When a prior record exists, its source replaces the one computed from inputParams.
            record.setSource(prior.getSource());
            record.setDocId(prior.getDocId());
            record.setFileId(prior.getFileId());
            record.setIndexId(prior.getIndexId());
            record.setResultPageCount(prior.getResultPageCount());
            record.setStorageType(prior.getStorageType());
            record.setStoragePath(prior.getStoragePath());
            record.setSm4KeyHex(prior.getSm4KeyHex());
            record.setSm3Hash(prior.getSm3Hash());
        } else {
            BusinessReportRecordEntity report = reportRecordMapper.selectOne(
                    new LambdaQueryWrapper<BusinessReportRecordEntity>()
                            .eq(BusinessReportRecordEntity::getTaskId, task.getTaskId())
                            .orderByDesc(BusinessReportRecordEntity::getCreateTime)
                            .last("LIMIT 1"));
            if (report != null) {
                record.setDocId(report.getDocId());
                // The file id here is taken from the report row's report id, and the index id from
                // its register index.
                record.setFileId(report.getReportId());
                record.setIndexId(report.getRegisterIndex());
                record.setResultPageCount(report.getOfdPageNumber());
            }
        }
        // 按同格式构造 payload（手动补发即建单+立即 send，复用标准契约字段）
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("taskId", task.getTaskId());
        payload.put("mainTaskId", task.getParentTaskId());
        payload.put("reportId", record.getReportId());
        payload.put("docId", record.getDocId());
        payload.put("fileId", record.getFileId());
        payload.put("indexId", record.getIndexId());
        payload.put("source", record.getSource());
        payload.put("resultFilePath", task.getResultFilePath());
        payload.put("resultFileName", task.getResultFileName());
        payload.put("resultFileSize", task.getResultFileSize());
        payload.put("resultPageCount", record.getResultPageCount());
        // When the target is missing from config, or its flag is null, the storage block is
        // included. Only an explicit false leaves it out.
        SyncProperties.Target configured = syncProperties.findTarget(targetCode);
        if (configured == null || configured.getWithStorageKeys() == null || configured.getWithStorageKeys()) {
            Map<String, Object> storage = new LinkedHashMap<>();
            storage.put("storageType", record.getStorageType());
            storage.put("storagePath", record.getStoragePath());
            storage.put("sm4KeyHex", record.getSm4KeyHex());
            storage.put("sm3Hash", record.getSm3Hash());
            payload.put("storage", storage);
        }
        // These fields come from the task's stored inputParams, so values absent there are written
        // as JSON nulls.
        payload.put("fileType", asString(params.get("sourceFormat")));
        payload.put("categoryCode", asString(params.get("categoryCode")));
        payload.put("categoryName", asString(params.get("categoryName")));
        payload.put("businessLineCode", asString(params.get("businessLineCode")));
        payload.put("businessLineName", asString(params.get("businessLineName")));
        payload.put("businessData", params.get("businessData"));
        payload.put("targetCode", targetCode);
        payload.put("status", STATUS_SYNCED);
        // timestamp 由 send() 注入，不在 payload
        record.setPayload(JSON.toJSONString(payload, JSONWriter.Feature.WriteMapNullValue));
        return record;
    }

    // ==================== 私有工具 ====================

    /** 秘钥解析：请求带 secret 优先 → 否则取配置中当前 secret。 */
    private String resolveManualSecret(String secretParam, String targetCode) {
        // A blank argument, such as "  ", falls through to config. A non-blank one is used as-is,
        // spaces included.
        if (StrUtil.isNotBlank(secretParam)) {
            return secretParam; // 保留原样，不 trim
        }
        SyncProperties.Target current = syncProperties.findTarget(targetCode);
        // Returns null when the target is not configured, and send then goes unsigned with a warn
        // log.
        return current != null ? current.getSecret() : null;
    }

    private boolean isValidHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    private String truncate(String s, int max) {
        if (s == null) {
            return null;
        }
        // Example: a 2500-character string with max 2000 becomes the first 2000 characters plus
        // "...(truncated)". A string of exactly 2000 is returned unchanged.
        return s.length() <= max ? s : s.substring(0, max) + "...(truncated)";
    }

    private String asString(Object value) {
        return value != null ? String.valueOf(value) : null;
    }

    private Map<String, Object> parseInputParams(String inputParams) {
        if (StrUtil.isBlank(inputParams)) {
            return new LinkedHashMap<>();
        }
        try {
            JSONObject json = JSON.parseObject(inputParams);
            // A fastjson2 JSONObject is itself a Map, so it is returned directly. A JSON null
            // literal becomes an empty map.
            return json != null ? json : new LinkedHashMap<>();
        } catch (Exception ex) {
            // A parse failure gives an empty map, so the manual record still gets built with its
            // param fields null and source PRINT.
            log.warn("[下游同步] 解析 inputParams 失败: {}", ex.getMessage());
            return new LinkedHashMap<>();
        }
    }

    /** 持久化 task_log(logType=sync)；保存失败只记日志，不向上抛。 */
    private void saveSyncLog(String taskId, String level, String message) {
        try {
            // Only the error level is stored with status failed. Warn rows, including
            // exhausted-retry notices that are logged as warn, are stored as success.
            taskLogMapper.insert(TaskLogEntity.builder()
                    .taskId(taskId)
                    .logType("sync")
                    .level(level)
                    .action("下游同步")
                    .status("error".equals(level) ? "failed" : "success")
                    .message(message)
                    .createTime(LocalDateTime.now())
                    .build());
        } catch (Exception ex) {
            log.error("[下游同步] 保存 task_log 失败: taskId={}", taskId, ex);
        }
    }

}
