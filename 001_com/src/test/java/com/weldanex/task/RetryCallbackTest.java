/*
 * Serves a PDF over a loopback HttpServer and uploads it by URL, with a callback path unique to
 * this run. It expects the sub-task to reach retry_waiting while med-process is down, and no
 * callback to arrive yet. With med-process back, it makes the task due in the database, runs
 * TaskRetryJob's scan by hand, then polls for up to about 90 s. It ends when the background retry
 * has marked the task success, and checks that exactly one callback carries the task id, the
 * success flag and a docId.
 */
package com.weldanex.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.weldanex.task.convert.job.TaskRetryJob;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;

/**
 * A sub-task of a URL upload (POST /api/collect/upload with a callbackUrl) fails while med-process is
 * away; TaskRetryJob's scan leaves it to TaskRetryService, whose scheduler runs it again once med-process is
 * back; it ends SUCCESS and the callback receiver (stand-in) gets its final status.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RetryCallbackTest extends TaskTestSupport {

    @Autowired
    private TaskRetryJob taskRetryJob;

    @Test
    void failedSubTaskIsRetriedByTheSchedulerAndCallsBack() throws Exception {
        byte[] pdf = fixture("sample.pdf");
        // Port 0 lets the system pick a free port, which the file URL below reads back through
        // getAddress.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/r.pdf", ex -> {
            // The declared length is the fixture's size, so the body written next must be exactly
            // those bytes.
            ex.sendResponseHeaders(200, pdf.length);
            ex.getResponseBody().write(pdf);
            ex.close();
        });
        files.start();
        // The tag makes the business line code, category code and callback path unique to this
        // run, so received(callbackPath) sees only this test's callbacks.
        String tag = String.valueOf(System.nanoTime());
        String callbackPath = "/receiver/callback/" + tag;
        String subId;
        medProcessDown();
        try {
            // The business line created here has code R+tag, the value the upload sends as
            // categoryCode.
            call(HttpMethod.POST, "/config/business-line", Map.of("name", "分类" + tag, "code", "R" + tag));
            Map<String, Object> request = new HashMap<>();
            request.put("fileUrl", "http://127.0.0.1:" + files.getAddress().getPort() + "/r.pdf");
            request.put("fileType", "PDF");
            request.put("categoryCode", "R" + tag);
            request.put("businessLineCode", "RL" + tag);
            request.put("businessData", businessData());
            request.put("callbackUrl", stubUrl + callbackPath);
            subId = (String) ((Map<String, Object>) data(call(HttpMethod.POST, "/api/collect/upload", request))).get("taskId");
            assertThat(awaitTask(subId, 30).get("status")).isEqualTo("retry_waiting");
            // No callback may be sent while the task is only waiting for a retry.
            assertThat(received(callbackPath)).isEmpty();
        } finally {
            medProcessUp();
            files.stop(0);
        }

        // due now; the minute scan must leave the sub-task to the retry scan (retryTask would only set PENDING)
        jdbc.update("UPDATE task_info SET next_retry_time = now() WHERE task_id = ?", subId);
        taskRetryJob.retryFailedTasks();
        // Both states are accepted because the retry scheduler may already have finished the task
        // between the scan and this read.
        assertThat(status(subId)).isIn("retry_waiting", "success");
        // TaskRetryService.autoRetryWaitingTasks runs every 30 s
        for (int i = 0; i < 90 && !"success".equals(status(subId)); i++) {
            Thread.sleep(1000);
        }
        assertThat(status(subId)).isEqualTo("success");
        List<Map<String, Object>> callbacks = received(callbackPath);
        // Exactly one callback is expected: the earlier failed attempt must not have produced one.
        assertThat(callbacks).hasSize(1);
        JSONObject body = JSON.parseObject((String) callbacks.get(0).get("body"));
        assertThat(body.getString("taskId")).isEqualTo(subId);
        assertThat(body.getBoolean("success")).isTrue();
        assertThat(body.getString("docId")).isNotBlank();
    }

    /**
     * Reads the current status through GET /task/{id} once, without waiting.
     */
    private String status(String taskId) {
        return (String) ((Map<String, Object>) data(call(HttpMethod.GET, "/task/" + taskId, null))).get("status");
    }
}
