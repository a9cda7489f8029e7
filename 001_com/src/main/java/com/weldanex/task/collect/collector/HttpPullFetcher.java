/*
 * Fetches a list of HTML report entries from an HTTP source described by a source record, and maps
 * each JSON object into an HtmlPullItem. The per-source cursor row is read first and optionally
 * appended to the request as a query parameter. Once the list is parsed, the cursor is rewritten
 * with the last entry's ID. Request failures and non-2xx responses throw. A response without an
 * entry array returns an empty list and leaves the cursor unchanged.
 */
package com.weldanex.task.collect.collector;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSON;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.weldanex.task.convert.entity.HttpSourceEntity;
import com.weldanex.task.convert.entity.PullCursorEntity;
import com.weldanex.task.convert.entity.ScheduleJobEntity;
import com.weldanex.task.convert.mapper.PullCursorMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * html 定时任务的 HTTP 拉取器：按 schedule_http_source 配置请求清单接口，返回其中的 HTML 条目。
 *
 * <p>配置了 cursorParam 时，上次拉取的最后条目ID（schedule_pull_cursor）作为该参数传给接口，
 * 拉取后游标更新为本次最后条目ID。请求失败或返回非 2xx 时抛出异常。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class HttpPullFetcher {

    /**
     * Passed to Hutool as the request timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 30000;

    private final PullCursorMapper pullCursorMapper;

    public List<HtmlPullItem> pull(ScheduleJobEntity job, HttpSourceEntity source) {
        // The cursor row is keyed by source ID. If there is no row yet, this pull sends no cursor.
        PullCursorEntity cursor = pullCursorMapper.selectOne(Wrappers.lambdaQuery(PullCursorEntity.class)
                .eq(PullCursorEntity::getSourceId, source.getId()));

        String url = source.getUrl();
        // Both name and value are URL-encoded and joined with & when the URL already has a query.
        // For example, cursorParam lastId with value A 1 adds lastId=A+1.
        if (StringUtils.hasText(source.getCursorParam()) && cursor != null && cursor.getCursorValue() != null) {
            url += (url.contains("?") ? "&" : "?") + URLEncoder.encode(source.getCursorParam(), StandardCharsets.UTF_8)
                    + "=" + URLEncoder.encode(cursor.getCursorValue(), StandardCharsets.UTF_8);
        }
        // Only method POST, in any case, sends a body, which defaults to an empty JSON object.
        // Every other value falls back to GET.
        HttpRequest request = "POST".equalsIgnoreCase(source.getMethod())
                ? HttpRequest.post(url).body(source.getBody() != null ? source.getBody() : "{}")
                : HttpRequest.get(url);
        if (StringUtils.hasText(source.getHeaders())) {
            // Headers are stored as a JSON object, and each value is turned into a string, so
            // numbers are sent as their text.
            JSONUtil.parseObj(source.getHeaders()).forEach((k, v) -> request.header(k, String.valueOf(v)));
        }
        log.info("[HTTP拉取] 请求清单: jobId={}, sourceId={}, url={}", job.getJobId(), source.getId(), url);

        String body;
        // Try-with-resources closes the response. Any status outside 2xx aborts before the body is
        // read.
        try (HttpResponse response = request.timeout(TIMEOUT_MS).execute()) {
            if (!response.isOk()) {
                throw new IllegalStateException("HTTP拉取失败: status=" + response.getStatus() + ", url=" + url);
            }
            body = response.body();
        }

        JSON json = JSONUtil.parse(body);
        // Without itemsPath the whole body must be the array. With it, a Hutool path such as
        // data.list picks out the nested array.
        Object list = StringUtils.hasText(source.getItemsPath()) ? json.getByPath(source.getItemsPath()) : json;
        List<HtmlPullItem> items = new ArrayList<>();
        // Anything other than an array, such as an object or a missing path, yields an empty list
        // and skips the cursor update.
        if (!(list instanceof JSONArray)) {
            log.warn("[HTTP拉取] 返回中无条目数组: sourceId={}, itemsPath={}", source.getId(), source.getItemsPath());
            return items;
        }
        for (Object o : (JSONArray) list) {
            // Non-object entries, such as bare strings, are skipped without a log.
            if (!(o instanceof JSONObject)) {
                continue;
            }
            JSONObject obj = (JSONObject) o;
            HtmlPullItem item = new HtmlPullItem();
            // Field names default to id, name and url when the source leaves them blank.
            item.setId(obj.getStr(fieldOr(source.getIdField(), "id")));
            item.setName(obj.getStr(fieldOr(source.getNameField(), "name")));
            String itemUrl = obj.getStr(fieldOr(source.getUrlField(), "url"));
            // Relative entry URLs are resolved against the configured source URL, not the one
            // carrying the cursor. For example, report/1.html under a source at /api/list becomes
            // /api/report/1.html. Empty or null URLs pass through unchanged.
            item.setUrl(StringUtils.hasText(itemUrl) ? URI.create(source.getUrl()).resolve(itemUrl).toString() : itemUrl);
            // A copy of the entry, keeping its original key order, becomes the raw data.
            item.setRaw(new LinkedHashMap<>(obj));
            items.add(item);
        }

        // The cursor moves only when the last entry has an ID. It takes the ID of the last entry
        // in response order, not the largest ID.
        if (!items.isEmpty() && items.get(items.size() - 1).getId() != null) {
            if (cursor == null) {
                cursor = new PullCursorEntity();
                cursor.setSourceId(source.getId());
                cursor.setJobId(job.getJobId());
            }
            cursor.setCursorValue(items.get(items.size() - 1).getId());
            cursor.setUpdateTime(LocalDateTime.now());
            // A missing primary key means the row was created just above, so it is inserted rather
            // than updated.
            if (cursor.getId() == null) {
                pullCursorMapper.insert(cursor);
            } else {
                pullCursorMapper.updateById(cursor);
            }
        }
        log.info("[HTTP拉取] 拉取完成: jobId={}, sourceId={}, count={}", job.getJobId(), source.getId(), items.size());
        return items;
    }

    private static String fieldOr(String field, String def) {
        return StringUtils.hasText(field) ? field : def;
    }
}
