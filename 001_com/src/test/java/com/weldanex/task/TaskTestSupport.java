/*
 * Gives the collection and task integration tests a common base: HTTP calls through the injected
 * TestRestTemplate that return the body as a map, a poller that rereads a task until it finishes,
 * classpath fixtures and multipart helpers, and a reader for what the stub server received.
 * medProcessDown and medProcessUp share the saved medProcessUri, so a test calls Down first and Up
 * afterwards to restore the address of the first med-process instance. Up does nothing if Down
 * never ran.
 */
package com.weldanex.task;

import static org.assertj.core.api.Assertions.fail;

import com.alibaba.fastjson2.JSON;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryProperties;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Shared plumbing of the collection/task tests: HTTP calls, polling a task to a final
 * state, fixtures, and taking the med-process stand-in away from the app (its discovery address is pointed
 * at a closed port) and giving it back.
 */
abstract class TaskTestSupport {

    /**
     * Type token that lets exchange read the JSON response body into a generic map instead of a
     * raw Map.
     */
    static final ParameterizedTypeReference<Map<String, Object>> MAP = new ParameterizedTypeReference<>() {
    };
    /**
     * Task statuses that awaitTask treats as unfinished; any other value, including null, ends the
     * polling.
     */
    private static final Set<String> RUNNING = Set.of("pending", "processing");

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    SimpleDiscoveryProperties discovery;
    /**
     * Base URL of the stub server on loopback; with STUB_PORT unset it resolves to port 18090.
     */
    @Value("http://127.0.0.1:${STUB_PORT:18090}")
    String stubUrl;

    /**
     * Address saved by medProcessDown so medProcessUp can put it back; null until Down has run.
     */
    private URI medProcessUri;

    @SuppressWarnings("unchecked")
    <T> T data(Map<String, Object> result) {
        return (T) result.get("data");
    }

    Map<String, Object> call(HttpMethod method, String url, Object body) {
        // A null body sends the request with no entity; TestRestTemplate returns error responses
        // instead of throwing, so callers check the code themselves.
        return rest.exchange(url, method, body == null ? null : new HttpEntity<>(body), MAP).getBody();
    }

    /** Polls GET /task/{id} until the task leaves pending/processing (the collect pipeline runs @Async). */
    Map<String, Object> awaitTask(String taskId, int seconds) throws InterruptedException {
        // Two polls per second for the given seconds, so awaitTask(id, 30) makes up to 60 requests
        // spaced 500 ms apart.
        for (int i = 0; i < seconds * 2; i++) {
            Map<String, Object> task = data(call(HttpMethod.GET, "/task/" + taskId, null));
            if (!RUNNING.contains(task.get("status"))) {
                return task;
            }
            Thread.sleep(500);
        }
        // fail throws, so this return only satisfies the compiler; the message names the task and
        // the timeout.
        return fail("task %s still running after %ss", taskId, seconds);
    }

    static byte[] fixture(String name) throws IOException {
        // Reads a file under task/ on the test classpath.
        return new ClassPathResource("task/" + name).getContentAsByteArray();
    }

    static Map<String, Object> businessData() throws IOException {
        // Parses the biz.json fixture as UTF-8 JSON into the map that upload requests send as
        // businessData.
        return JSON.parseObject(new String(fixture("biz.json"), java.nio.charset.StandardCharsets.UTF_8));
    }

    static HttpEntity<ByteArrayResource> file(String name, byte[] content) {
        // Overrides getFilename so the multipart part is written with a file name, which a plain
        // ByteArrayResource does not supply.
        return new HttpEntity<>(new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return name;
            }
        });
    }

    static MultiValueMap<String, Object> form(Object... keyValues) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Arguments are read as key, value pairs, e.g. form("file", f, "businessLineCode", "ECG1")
        // gives two entries; an odd count throws ArrayIndexOutOfBoundsException and a non-String
        // key throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            form.add((String) keyValues[i], keyValues[i + 1]);
        }
        return form;
    }

    /** What the receiver stand-in got under a path (GET /receiver/... on the stub server). */
    List<Map<String, Object>> received(String path) {
        // Goes to the absolute stubUrl rather than the app under test, and parses the returned
        // JSON array text into a list of maps.
        return JSON.parseObject(rest.getRestTemplate().getForObject(stubUrl + path, String.class),
                new com.alibaba.fastjson2.TypeReference<List<Map<String, Object>>>() {
                });
    }

    void medProcessDown() {
        // Only the first registered med-process instance is changed; the cast expects simple
        // discovery to hold DefaultServiceInstance objects.
        DefaultServiceInstance instance = (DefaultServiceInstance) discovery.getInstances().get("med-process").get(0);
        medProcessUri = instance.getUri();
        // Port 1 on loopback refuses connections, so the app's calls to med-process fail until
        // medProcessUp runs.
        instance.setUri(URI.create("http://127.0.0.1:1"));
    }

    void medProcessUp() {
        // Guards against a restore before any medProcessDown, which would otherwise set a null
        // URI.
        if (medProcessUri != null) {
            ((DefaultServiceInstance) discovery.getInstances().get("med-process").get(0)).setUri(medProcessUri);
        }
    }
}
