package com.weldanex.stubs;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the task-callback receivers (callbackUrl, TaskCallbackServiceImpl) and downstream-sync targets
 * (sync.targets[].url, OutboundSyncService).
 * POST /receiver/** keeps path, headers and body and answers {"code":200};
 * GET /receiver/** gives back what was received under that path prefix (GET /receiver: everything).
 */
public class ReceiverStub {

    private static final List<JSONObject> RECEIVED = new CopyOnWriteArrayList<>();

    public static void register(HttpServer server) {
        server.createContext("/receiver", ex -> {
            String path = ex.getRequestURI().getPath();
            if ("GET".equalsIgnoreCase(ex.getRequestMethod())) {
                Http.json(ex, 200, JSON.toJSONString(RECEIVED.stream()
                        .filter(r -> r.getString("path").startsWith(path)).toList()));
                return;
            }
            JSONObject rec = new JSONObject();
            rec.put("path", path);
            rec.put("method", ex.getRequestMethod());
            rec.put("time", LocalDateTime.now().toString());
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey(), String.join(",", h.getValue()));
            }
            rec.put("headers", headers);
            rec.put("body", Http.body(ex));
            RECEIVED.add(rec);
            Http.json(ex, 200, "{\"code\":200,\"msg\":\"received\"}");
        });
    }
}
