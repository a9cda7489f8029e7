/*
 * Drives a schedule job through its whole life cycle over REST, on data built by ScheduleRunTest's
 * fixture. The job is created with a once-a-day cron, read back and resolved, run on demand, and
 * its log is read. It is then switched to VIEW storage so field binds can be saved, listed and
 * paged, resumed and paused, and finally deleted. A second test shows that a job without a
 * business line is refused with code 400.
 */
package com.weldanex.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

/**
 * Scheduled-job administration (/schedule/job) and its logs (/schedule/job-log).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ScheduleJobTest {

    @Autowired
    private TestRestTemplate rest;

    /**
     * TestRestTemplate.put returns nothing, so exchange with PUT is used to get the JSON reply.
     */
    private JsonNode put(String url, Object body) {
        return rest.exchange(url, HttpMethod.PUT, new HttpEntity<>(body), JsonNode.class).getBody();
    }

    @Test
    void jobIsAdministeredAndItsLogsRead() throws Exception {
        ScheduleRunTest.Fixture f = ScheduleRunTest.fixture(rest, "sched_admin");
        // The cron fires only once a day, so during the test the job runs only when /execute is
        // called below.
        String jobId = ScheduleRunTest.createJob(rest, Map.of("name", f.table(), "businessLineId", f.busLine(),
                "dataSetId", f.dataSet(), "datasourceId", f.datasource(), "cronExpression", "0 0 1 * * ?"));
        String job = "/schedule/job/" + jobId;
        JsonNode created = rest.getForObject(job, JsonNode.class).path("data");
        assertThat(created.path("tableName").asText()).isEqualTo(f.table());
        // The request gave no storage mode or status, so the job reads back as TABLE storage with
        // status 0.
        assertThat(created.path("storageMode").asText()).isEqualTo("TABLE");
        assertThat(created.path("status").asInt()).isZero();

        JsonNode resolved = rest.getForObject("/schedule/job/resolve?busLineId=" + f.busLine() + "&jobId=" + jobId,
                JsonNode.class).path("data");
        // Both names equal f.table() because the fixture names the data set and the datasource
        // after the table.
        assertThat(resolved.path("dataSetName").asText()).isEqualTo(f.table());
        assertThat(resolved.path("datasourceName").asText()).isEqualTo(f.table());

        // executed now: the run reads the table's two rows and logs the run
        rest.postForObject(job + "/execute", null, JsonNode.class);
        JsonNode log = ScheduleRunTest.awaitLog(rest, jobId);
        // dataCount=2 matches the two rows the fixture inserts into the table.
        assertThat(log.path("params").asText()).contains("dataCount=2");
        JsonNode detail = rest.getForObject("/schedule/job-log/" + log.path("logId").asText(), JsonNode.class).path("data");
        assertThat(detail.path("scheduleJob").path("name").asText()).isEqualTo(f.table());

        // field binds belong to VIEW storage: switch the job, then save and read them
        assertThat(put(job, Map.of("storageMode", "view", "viewName", "V_" + f.table())).path("code").asInt()).isEqualTo(200);
        String fieldId = rest.getForObject("/config/data-collection/detail?id=" + f.dataSet(), JsonNode.class)
                .findValue("fields").get(0).path("id").asText();
        rest.postForObject(job + "/field-bind", List.of(Map.of("fieldId", fieldId, "dsColName", "pname")), JsonNode.class);
        JsonNode binds = rest.getForObject(job + "/field-bind", JsonNode.class).path("data");
        assertThat(binds.findValuesAsText("dsColName")).containsExactly("pname");

        assertThat(rest.getForObject("/schedule/job/list?busLineId=" + f.busLine(), JsonNode.class).path("data")
                .findValuesAsText("viewName")).containsExactly("v_" + f.table());
        assertThat(rest.getForObject("/schedule/job/page?busLineId=" + f.busLine() + "&pageSize=5", JsonNode.class)
                .path("data").path("total").asInt()).isEqualTo(1);

        rest.postForObject(job + "/resume", null, JsonNode.class);
        // Resume sets status 1, and pause below sets it back to 0.
        assertThat(rest.getForObject(job, JsonNode.class).path("data").path("status").asInt()).isEqualTo(1);
        rest.postForObject(job + "/pause", null, JsonNode.class);
        assertThat(rest.getForObject(job, JsonNode.class).path("data").path("status").asInt()).isZero();

        rest.delete(job);
        // After the delete, the GET returns the not-found message instead of the job.
        assertThat(rest.getForObject(job, JsonNode.class).path("msg").asText()).isEqualTo("定时任务不存在");
    }

    @Test
    void jobWithoutBusinessLineIsRefused() {
        JsonNode refused = rest.postForObject("/schedule/job", Map.of("name", "no-line", "cronExpression", "0 0 1 * * ?"),
                JsonNode.class);
        // The missing business line id gives code 400, with a message naming that field.
        assertThat(refused.path("code").asInt()).isEqualTo(400);
        assertThat(refused.path("msg").asText()).contains("业务线ID");
    }
}
