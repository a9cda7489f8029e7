package com.weldanex.stubs;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN for med-index (the archive index service), Feign client IndexFeignClient.
 * <ul>
 *   <li>POST /internal/index/collect: records the DocumentDTO, gives it an indexId and a fileId (and a docId when
 *   docIdentity.docId is empty) and answers {docId, indexId, fileId}.</li>
 *   <li>POST /internal/index/collect/batch: records each DocumentDTO of the list.</li>
 *   <li>GET /internal/index/records: the recorded documents with the ids given (for reading back).</li>
 * </ul>
 */
public class MedIndexStub {

    private static final AtomicLong SEQ = new AtomicLong(1000);
    private static final List<JSONObject> RECORDS = new CopyOnWriteArrayList<>();

    public static void register(HttpServer server) {
        server.createContext("/internal/index/collect/batch", ex -> {
            JSONArray list = JSON.parseArray(Http.body(ex));
            for (int i = 0; list != null && i < list.size(); i++) {
                record(list.getJSONObject(i));
            }
            Http.json(ex, 200, "{\"code\":200,\"msg\":\"success\"}");
        });
        server.createContext("/internal/index/collect", ex -> {
            JSONObject ids = record(JSON.parseObject(Http.body(ex)));
            JSONObject resp = new JSONObject();
            resp.put("code", 200);
            resp.put("msg", "success");
            resp.put("data", ids);
            Http.json(ex, 200, resp.toJSONString());
        });
        server.createContext("/internal/index/records", ex -> Http.json(ex, 200, JSON.toJSONString(RECORDS)));
    }

    private static JSONObject record(JSONObject dto) {
        JSONObject identity = dto == null ? null : dto.getJSONObject("docIdentity");
        String docId = identity != null && identity.getString("docId") != null && !identity.getString("docId").isBlank()
                ? identity.getString("docId") : UUID.randomUUID().toString().replace("-", "");
        JSONObject ids = new JSONObject();
        ids.put("docId", docId);
        ids.put("indexId", SEQ.incrementAndGet());
        ids.put("fileId", SEQ.incrementAndGet());
        JSONObject rec = new JSONObject();
        rec.put("ids", ids);
        rec.put("document", dto);
        RECORDS.add(rec);
        return ids;
    }
}
