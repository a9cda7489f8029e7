package com.weldanex.stubs;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * STAND-IN for the config centre (service med-auth), Feign client AuthFeignClient.
 * GET /internal/config/list?domain=X answers the ConfigVO list ({configKey, configValue}) kept for that domain in
 * the data file stubs/config-centre.json (env STUB_CONFIG_FILE; start.sh runs in stubs/); a domain not
 * in the file gives an empty list. The file is read on every request.
 */
public class ConfigCentreStub {

    public static void register(HttpServer server) {
        server.createContext("/internal/config/list", ex -> {
            String domain = null;
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String kv : query.split("&")) {
                    if (kv.startsWith("domain=")) {
                        domain = URLDecoder.decode(kv.substring(7), StandardCharsets.UTF_8);
                    }
                }
            }
            Path file = Paths.get(StubServer.env("STUB_CONFIG_FILE", "config-centre.json"));
            JSONObject all = Files.exists(file)
                    ? JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8)) : new JSONObject();
            JSONArray list = domain != null && all.getJSONArray(domain) != null ? all.getJSONArray(domain) : new JSONArray();
            JSONObject resp = new JSONObject();
            resp.put("code", 200);
            resp.put("msg", "success");
            resp.put("data", list);
            Http.json(ex, 200, resp.toJSONString());
        });
    }
}
