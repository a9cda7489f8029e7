/*
 * Runs one long scenario against the task endpoints, using the helpers inherited from
 * TaskTestSupport. With med-process down it starts a conversion and checks the failed sub-task and
 * its main task. It also checks list filters, logs, log paging and stats, then pauses and resumes
 * the main task and starts a second conversion to cancel later. After med-process is back it
 * retries the first sub-task by hand and checks that it and its main task succeed, with a report
 * record. Last it cancels the second main task and shows that a cancelled task cannot be resumed.
 */
package com.weldanex.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson2.JSON;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;

/**
 * Through /task (stand-ins on 127.0.0.1:${STUB_PORT}): with med-process away a sub-task fails; details,
 * filtered list, logs and their page, stats; pause and resume of the main task (the resumed sub-task runs
 * once); a manual retry succeeds once med-process is back, with its report record; cancel ends main and sub.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TaskManagementTest extends TaskTestSupport {

    @Test
    @SuppressWarnings("unchecked")
    void failedSubTaskIsManagedAndRetriedByHand() throws Exception {
        String mainId;
        String subId;
        String cancelId;
        // Everything up to the finally block runs with med-process down, and finally brings it
        // back even if an assertion fails.
        medProcessDown();
        try {
            Map<String, Object> started = convert();
            mainId = (String) started.get("mainTaskId");
            subId = (String) started.get("subTaskId");
            assertThat(awaitTask(subId, 30).get("status")).isEqualTo("retry_waiting");

            Map<String, Object> main = data(call(HttpMethod.GET, "/task/" + mainId, null));
            // The main task stays processing while its only sub-task waits for a retry.
            assertThat(main.get("status")).isEqualTo("processing");
            assertThat((List<Map<String, Object>>) main.get("subTasks")).singleElement()
                    .satisfies(s -> assertThat(s.get("canRetry")).isEqualTo(true));
            Map<String, Object> page = data(call(HttpMethod.GET, "/task/list?status=processing&taskType=manual_upload&pageSize=100", null));
            assertThat((List<Map<String, Object>>) page.get("records")).extracting(t -> t.get("taskId")).contains(mainId);
            assertThat((List<Map<String, Object>>) data(call(HttpMethod.GET, "/task/" + subId + "/logs", null)))
                    .extracting(l -> l.get("logTypeDesc")).contains("接口调用", "执行");
            Map<String, Object> logPage = data(call(HttpMethod.GET, "/task/" + subId + "/logs/page?pageSize=1", null));
            // With pageSize 1, a total of 2 and one record mean the sub-task has exactly the two
            // log rows seen above.
            assertThat(logPage.get("total")).isEqualTo(2);
            assertThat((List<?>) logPage.get("records")).hasSize(1);
            assertThat((Map<String, Object>) data(call(HttpMethod.GET, "/task/stats", null))).containsKeys("totalMainTasks", "processingCount");

            // pause cascades to the sub-task; resume sets both back and runs the sub-task once more
            assertThat(call(HttpMethod.POST, "/task/" + mainId + "/pause", null).get("code")).isEqualTo(200);
            assertThat(status(subId)).isEqualTo("paused");
            // A second pause on the already paused main task is refused with code 500.
            assertThat(call(HttpMethod.POST, "/task/" + mainId + "/pause", null).get("code")).isEqualTo(500);
            assertThat(call(HttpMethod.POST, "/task/" + mainId + "/resume", null).get("code")).isEqualTo(200);
            // The resumed sub-task runs once more, and with med-process still down it fails back
            // into retry_waiting.
            assertThat(awaitTask(subId, 30).get("status")).isEqualTo("retry_waiting");
            // Two failure log rows: one for the first run and one for the run after resume.
            assertThat(jdbc.queryForObject("SELECT count(*) FROM task_log WHERE task_id = ? AND action = '子任务执行失败'",
                    Integer.class, subId)).isEqualTo(2);

            // A second conversion is left waiting here so it can be cancelled after med-process is
            // back.
            Map<String, Object> toCancel = convert();
            cancelId = (String) toCancel.get("mainTaskId");
            assertThat(awaitTask((String) toCancel.get("subTaskId"), 30).get("status")).isEqualTo("retry_waiting");
        } finally {
            medProcessUp();
        }
        assertThat(call(HttpMethod.POST, "/task/" + subId + "/retry", Map.of("reason", "med-process back")).get("code"))
                .isEqualTo(200);
        Map<String, Object> retried = awaitTask(subId, 30);
        assertThat(retried.get("status")).isEqualTo("success");
        // Success leaves no errorMessage on the sub-task.
        assertThat(retried.get("errorMessage")).isNull();
        // two failed runs, counted when they failed; the manual retry of a waiting task adds none
        assertThat(retried.get("retryCount")).isEqualTo(2);
        // The main task reaches success once its only sub-task has.
        assertThat(awaitTask(mainId, 30).get("status")).isEqualTo("success");
        assertThat((List<Map<String, Object>>) data(call(HttpMethod.GET, "/task/report-records?state=2", null)))
                .extracting(r -> r.get("taskId")).contains(subId);

        assertThat(call(HttpMethod.POST, "/task/" + cancelId + "/cancel", null).get("code")).isEqualTo(200);
        Map<String, Object> cancelled = data(call(HttpMethod.GET, "/task/" + cancelId, null));
        assertThat(cancelled.get("status")).isEqualTo("cancelled");
        // Cancelling the main task also leaves every one of its sub-tasks cancelled.
        assertThat((List<Map<String, Object>>) cancelled.get("subTasks")).extracting(s -> s.get("status")).containsOnly("cancelled");
        // Resuming a cancelled main task is refused with code 500.
        assertThat(call(HttpMethod.POST, "/task/" + cancelId + "/resume", null).get("code")).isEqualTo(500);
    }

    /**
     * Posts the sample PDF as a multipart file together with the business data as JSON. The
     * returned data map holds mainTaskId and subTaskId.
     */
    private Map<String, Object> convert() throws Exception {
        return data(call(HttpMethod.POST, "/collect/convert", form("file", file("sample.pdf", fixture("sample.pdf")),
                "businessData", JSON.toJSONString(businessData()))));
    }

    /**
     * Reads the task's current status through GET /task/{id} once, without waiting.
     */
    private String status(String taskId) {
        return (String) ((Map<String, Object>) data(call(HttpMethod.GET, "/task/" + taskId, null))).get("status");
    }
}
