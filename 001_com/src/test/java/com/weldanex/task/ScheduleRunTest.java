/*
 * Tests schedule jobs whose runs are started by Quartz or by /execute. Fixtures are built over
 * REST and through a direct JDBC connection to the medbiz PostgreSQL schema. The tests observe the
 * runs only through the job-log and sub-task endpoints. fixture, createJob, awaitLog and awaitLogs
 * are static, so ScheduleJobTest reuses them with its own TestRestTemplate. Each test reads the
 * main task id out of a log row's params, then polls that task's sub-tasks until every one has
 * left pending and processing. Each job is deleted in a finally block, so a failed assertion still
 * removes it.
 */
package com.weldanex.task;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;
import static org.assertj.core.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.weldanex.task.convert.entity.HttpSourceEntity;
import com.weldanex.task.convert.mapper.HttpSourceMapper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Runs started by a Quartz cron trigger. A TABLE job turns the rows of a medbiz table into SC_OFDDev
 * sub-tasks, an html job pulls the items of its HTTP source (served here on loopback) into HTML sub-tasks;
 * each run writes a schedule_job_log row.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ScheduleRunTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private HttpSourceMapper httpSourceMapper;

    /**
     * Business line, medbiz datasource, data set of four fields with its physical table holding two unprocessed rows,
     * and an ARRAY field named table + "_drugs" whose child table holds two rows for the first row and one for the second.
     */
    record Fixture(String busLine, String datasource, String dataSet, String table) {
    }

    static Fixture fixture(TestRestTemplate rest, String prefix) throws Exception {
        // The nanoTime suffix gives each call a new table name, which is then used as the name or
        // code of every config record created below.
        String table = prefix + "_" + System.nanoTime();
        String busLine = rest.postForObject("/config/business-line", Map.of("name", table, "code", table), JsonNode.class)
                .path("data").path("id").asText();
        // The datasource points at the local PostgreSQL medbiz schema, with the same host, port
        // and credentials the JDBC inserts below use.
        rest.postForObject("/config/datasource/add", Map.of("name", table, "dbType", "postgresql", "host", "127.0.0.1",
                "port", "5432", "username", "medtask", "password", "medtask", "schemaName", "medbiz", "state", 1,
                "category", 2), JsonNode.class);
        // The datasource is found again by its name, which is unique because of the table suffix.
        String ds = rest.getForObject("/config/datasource/list?name=" + table, JsonNode.class).path("data").get(0)
                .path("id").asText();
        // Type 1 marks the table + "_drugs" field, which is the ARRAY field. Its child field
        // drug_name is declared under items with the same name.
        rest.postForObject("/config/data-collection/add", Map.of("name", table, "code", table, "state", 1,
                "docLineId", busLine, "fields", List.of(Map.of("name", "patient_name", "type", 0),
                        Map.of("name", "diagnosis", "type", 0), Map.of("name", "report_html", "type", 2),
                        Map.of("name", "processed_flag", "type", 0), Map.of("name", table + "_drugs", "type", 1)),
                "items", List.of(Map.of("name", table + "_drugs", "fields", List.of(Map.of("name", "drug_name", "type", 0))))),
                JsonNode.class);
        String dataSet = null;
        // The loop keeps the id of the last data set listed for the new business line. That line
        // holds only the data set just added, so this is its id.
        for (JsonNode n : rest.getForObject("/config/data-collection/list?busLineId=" + busLine, JsonNode.class).path("data")) {
            dataSet = n.path("id").asText();
        }
        // The inserts below write to table and to table + "_drugs", so this call must have created
        // both in the datasource.
        rest.postForObject("/config/data-collection/" + dataSet + "/create-table", Map.of("datasourceId", ds), JsonNode.class);
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/medbiz", "medtask", "medtask");
             Statement s = c.createStatement()) {
            // Two rows with ids 1 and 2, both with processed_flag 0.
            s.execute("INSERT INTO " + table + " (id, patient_name, diagnosis, report_html, processed_flag) VALUES"
                    + " (1, '张三', '感冒', '<html><body><p>张三 感冒</p></body></html>', 0),"
                    + " (2, '李四', '高血压', '<html><body><p>李四 高血压</p></body></html>', 0)");
            // main_id links child rows to the main rows: two for id 1 and one for id 2, which are
            // the lists the array-field test expects.
            s.execute("INSERT INTO " + table + "_drugs (drug_name, main_id) VALUES ('阿莫西林', 1), ('布洛芬', 1), ('氨氯地平', 2)");
        }
        return new Fixture(busLine, ds, dataSet, table);
    }

    /**
     * Fails the calling test, with the whole response in the message, unless the code is 200.
     * Otherwise it returns data.jobId as text.
     */
    static String createJob(TestRestTemplate rest, Map<String, Object> job) {
        JsonNode created = rest.postForObject("/schedule/job", job, JsonNode.class);
        assertThat(created.path("code").asInt()).as(created.toString()).isEqualTo(200);
        return created.path("data").path("jobId").asText();
    }

    /** Waits for the job's first schedule_job_log row (the run is started by Quartz). */
    static JsonNode awaitLog(TestRestTemplate rest, String jobId) throws InterruptedException {
        // awaitLogs returns rows newest first, so the last element is the oldest, that is, the
        // first run.
        JsonNode records = awaitLogs(rest, jobId, 1);
        return records.get(records.size() - 1);
    }

    /** Waits until the job has at least count schedule_job_log rows; they come newest first. */
    static JsonNode awaitLogs(TestRestTemplate rest, String jobId, int count) throws InterruptedException {
        // Polls at most 60 times, 500 ms apart, which is about 30 s. With a 2-second cron this
        // leaves room for several fires.
        for (int i = 0; i < 60; i++) {
            JsonNode records = rest.getForObject("/schedule/job-log/list?jobId=" + jobId, JsonNode.class)
                    .path("data").path("records");
            if (records.size() >= count) {
                return records;
            }
            Thread.sleep(500);
        }
        // fail always throws an AssertionError, so this return is never reached; its generic type
        // only lets the method end here.
        return fail("fewer than %s schedule_job_log rows for job %s", count, jobId);
    }

    private List<String> awaitSubTasks(String mainTaskId, int count) throws InterruptedException {
        // Polls at most 120 times, 500 ms apart, which is about 60 s.
        for (int i = 0; i < 120; i++) {
            JsonNode subs = rest.getForObject("/task/" + mainTaskId + "/sub-tasks", JsonNode.class).path("data");
            // findValuesAsText collects every "status" value anywhere in the sub-task array, in
            // document order.
            List<String> states = subs.findValuesAsText("status");
            // Returns only once the count matches exactly and none is pending or processing. For
            // example, [success, processing] keeps the loop waiting.
            if (states.size() == count && states.stream().noneMatch(s -> s.equals("pending") || s.equals("processing"))) {
                return states;
            }
            Thread.sleep(500);
        }
        return fail("sub-tasks of %s did not finish", mainTaskId);
    }

    private static String mainTaskId(JsonNode log) {
        // Keeps only the hex run after "mainTaskId=". For example, "dataCount=2, mainTaskId=ab12"
        // becomes "ab12". If the params hold no such key, the regex does not match and the text
        // comes back unchanged.
        return log.path("params").asText().replaceAll(".*mainTaskId=([0-9a-f]+).*", "$1");
    }

    @Test
    void cronRunTurnsTableRowsIntoSubTasks() throws Exception {
        Fixture f = fixture(rest, "sched_run");
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("name", f.table());
        // The placeholders ${patient_name} and ${diagnosis} name fixture columns and match the
        // keys of the schema file below.
        form.add("otFile", file("visit.ot", "姓名: ${patient_name}\n诊断: ${diagnosis}\n"));
        form.add("schemaFile", file("visit.json", "{\"patient_name\":\"\",\"diagnosis\":\"\"}"));
        String template = rest.postForObject("/template/newOfddev", form, JsonNode.class).path("data").path("templateId").asText();

        Map<String, Object> job = new HashMap<>(Map.of("name", f.table(), "businessLineId", f.busLine(),
                "dataSetId", f.dataSet(), "templateId", template, "datasourceId", f.datasource(),
                "cronExpression", "0/2 * * * * ?", "status", 1));
        String jobId = createJob(rest, job);
        try {
            JsonNode log = awaitLog(rest, jobId);
            // The job is paused right after its first log, so later fires add no more logs or
            // sub-tasks while the assertions run.
            rest.postForObject("/schedule/job/" + jobId + "/pause", null, JsonNode.class);
            assertThat(log.path("status").asInt()).as(log.toString()).isEqualTo(1);
            assertThat(log.path("params").asText()).contains("dataCount=2");
            // Two sub-tasks, one per table row, and each must have ended success.
            assertThat(awaitSubTasks(mainTaskId(log), 2)).containsOnly("success");
        } finally {
            rest.delete("/schedule/job/" + jobId);
        }
    }

    @Test
    void runOfTableJobFillsEachRowsArrayFieldWithItsChildRows() throws Exception {
        Fixture f = fixture(rest, "sched_sub");
        // The once-a-day cron and the missing status leave the /execute call below as the only
        // run.
        String jobId = createJob(rest, new HashMap<>(Map.of("name", f.table(), "businessLineId", f.busLine(),
                "dataSetId", f.dataSet(), "datasourceId", f.datasource(), "processType", "convert",
                "cronExpression", "0 0 1 * * ?")));
        try {
            rest.postForObject("/schedule/job/" + jobId + "/execute", null, JsonNode.class);
            JsonNode log = awaitLog(rest, jobId);
            Map<String, List<String>> drugs = new HashMap<>();
            for (JsonNode sub : rest.getForObject("/task/" + mainTaskId(log) + "/sub-tasks", JsonNode.class).path("data")) {
                // Each sub-task's businessData carries its row's columns, with the array field
                // holding that row's child rows.
                JsonNode data = sub.path("businessData");
                drugs.put(data.path("patient_name").asText(), data.path(f.table() + "_drugs").findValuesAsText("drug_name"));
            }
            // The map is keyed by patient_name, and the list comparison is ordered, so child rows
            // must come back in the order they were inserted.
            assertThat(drugs).as(log.toString()).containsOnly(entry("张三", List.of("阿莫西林", "布洛芬")),
                    entry("李四", List.of("氨氯地平")));
        } finally {
            rest.delete("/schedule/job/" + jobId);
        }
    }

    @Test
    void cronRunOfHtmlTableJobMarksItsRowsProcessed() throws Exception {
        Fixture f = fixture(rest, "sched_html");
        String jobId = createJob(rest, new HashMap<>(Map.of("name", f.table(), "businessLineId", f.busLine(),
                "dataSetId", f.dataSet(), "datasourceId", f.datasource(), "processType", "html",
                "params", "{\"processedFlag\":0,\"htmlColumn\":\"report_html\"}",
                "cronExpression", "0/2 * * * * ?", "status", 1)));
        try {
            JsonNode log = awaitLog(rest, jobId);
            assertThat(log.path("params").asText()).as(log.toString()).contains("dataCount=2");
            // the next fire finds every row marked and collects nothing
            JsonNode next = awaitLogs(rest, jobId, 2).get(0);
            rest.postForObject("/schedule/job/" + jobId + "/pause", null, JsonNode.class);
            assertThat(next.path("params").asText()).as(next.toString()).contains("无采集数据");
            assertThat(awaitSubTasks(mainTaskId(log), 2)).containsOnly("success");
            // Counts the flagged rows directly in the database: both fixture rows must have
            // processed_flag 1 after the run.
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/medbiz", "medtask", "medtask");
                 Statement s = c.createStatement();
                 java.sql.ResultSet rs = s.executeQuery("SELECT count(*) FROM " + f.table() + " WHERE processed_flag = 1")) {
                rs.next();
                assertThat(rs.getInt(1)).isEqualTo(2);
            }
        } finally {
            rest.delete("/schedule/job/" + jobId);
        }
    }

    @Test
    void cronRunOfHtmlJobPullsItemsOfItsHttpSource() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Map<String, String> pages = Map.of(
                "/list.json", "{\"data\":{\"items\":[{\"reportId\":\"R1\",\"title\":\"血常规\",\"link\":\"r1.html\"},"
                        + "{\"reportId\":\"R2\",\"title\":\"尿常规\",\"link\":\"r2.html\"}]}}",
                "/r1.html", "<html><body><h1>血常规</h1><p>WBC 5.2</p></body></html>",
                "/r2.html", "<html><body><h1>尿常规</h1><p>PRO -</p></body></html>");
        // A single handler serves all three pages. An unknown path gets 404 with length -1, which
        // means no body, and writing the empty array then sends nothing.
        server.createContext("/", exchange -> {
            byte[] body = pages.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String busLine = rest.postForObject("/config/business-line",
                Map.of("name", "html-" + System.nanoTime(), "code", "H" + System.nanoTime()), JsonNode.class)
                .path("data").path("id").asText();
        String jobId = createJob(rest, new HashMap<>(Map.of("name", "html-pull", "businessLineId", busLine,
                "processType", "html", "cronExpression", "0/2 * * * * ?", "status", 0)));
        try {
            HttpSourceEntity source = new HttpSourceEntity();
            source.setJobId(Long.valueOf(jobId));
            source.setSourceName("loopback");
            source.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/list.json");
            // itemsPath points at the items array in list.json. Within each item, link gives the
            // page URL, reportId gives the id and title gives the name.
            source.setItemsPath("data.items");
            source.setUrlField("link");
            source.setIdField("reportId");
            source.setNameField("title");
            source.setEnabled(true);
            httpSourceMapper.insert(source);
            // The job is only switched on after the source row exists, so its first fire already
            // finds the source.
            rest.put("/schedule/job/" + jobId, Map.of("status", 1));

            JsonNode log = awaitLog(rest, jobId);
            rest.postForObject("/schedule/job/" + jobId + "/pause", null, JsonNode.class);
            // submitted=2 matches the two items in list.json.
            assertThat(log.path("params").asText()).as(log.toString()).contains("submitted=2");
            assertThat(awaitSubTasks(mainTaskId(log), 2)).containsOnly("success");
        } finally {
            rest.delete("/schedule/job/" + jobId);
            server.stop(0);
        }
    }

    private static org.springframework.http.HttpEntity<ByteArrayResource> file(String name, String content) {
        // ByteArrayResource reports no filename by default, and the multipart writer only sends a
        // part as a file when it has one. The override supplies the name.
        return new org.springframework.http.HttpEntity<>(new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return name;
            }
        });
    }
}
