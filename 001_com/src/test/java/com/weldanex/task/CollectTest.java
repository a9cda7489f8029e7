/*
 * Runs two upload flows end to end and checks their results in storage and in the database. In the
 * first, a PDF is converted and its stored result is reused as the template input of a second,
 * XML-based generation; in the second, an empty upload must be refused. The form, call, awaitTask
 * and medProcess helpers come from TaskTestSupport. The second generation depends on the first
 * because it downloads the first result as its template.
 */
package com.weldanex.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson2.JSON;
import com.weldanex.storage.core.StorageService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;

/**
 * Through POST /collect/convert and /collect/template (stand-ins on 127.0.0.1:${STUB_PORT}): a PDF
 * ends SUCCESS with an OFD stored and a business_report_record carrying the index ids; XML + template OFD
 * generates an OFD, also when the sub-task first failed and is retried by hand (the template file is kept).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CollectTest extends TaskTestSupport {

    @Autowired
    private StorageService storageService;

    @Test
    void pdfBecomesStoredOfdReportedToIndexThenTemplateGenerates() throws Exception {
        Map<String, Object> converted = data(call(HttpMethod.POST, "/collect/convert",
                form("file", file("sample.pdf", fixture("sample.pdf")), "businessData", JSON.toJSONString(businessData()))));
        // The wait is keyed on the main task id, and the first entry of its subTasks is the one
        // checked.
        Map<String, Object> first = subTask(awaitTask((String) converted.get("mainTaskId"), 30));
        assertThat(first.get("status")).isEqualTo("success");
        String ofdPath = (String) first.get("resultFilePath");
        assertThat(storageService.download(ofdPath, null).readAllBytes()).isNotEmpty();
        // The record row is keyed by the sub-task id; the test requires state 2 and filled doc_id
        // and register_index values.
        Map<String, Object> record = jdbc.queryForMap(
                "SELECT state, doc_id, register_index, report_id FROM business_report_record WHERE task_id = ?",
                first.get("taskId"));
        assertThat(record.get("state")).isEqualTo(2);
        assertThat(record.get("doc_id")).isNotNull();
        assertThat(record.get("register_index")).isNotNull();

        // XML + template OFD; med-process is away for the first run, so the retry must rebuild both inputs
        byte[] template = storageService.download(ofdPath, null).readAllBytes();
        medProcessDown();
        Map<String, Object> sub;
        // The finally block brings the service back even when the assertion fails, so later steps
        // and tests do not run with it down.
        try {
            Map<String, Object> started = data(call(HttpMethod.POST, "/collect/template", form(
                    "xmlFile", file("data.xml", fixture("data.xml")), "templateFile", file("tpl.ofd", template),
                    "businessData", JSON.toJSONString(businessData()))));
            // This flow returns subTaskId, unlike the convert flow, and the task must stop in
            // retry_waiting rather than in a final failure.
            sub = awaitTask((String) started.get("subTaskId"), 30);
            assertThat(sub.get("status")).isEqualTo("retry_waiting");
        } finally {
            medProcessUp();
        }
        // The manual retry runs only after the service is back, so success shows the retried task
        // still had both inputs.
        assertThat(call(HttpMethod.POST, "/task/" + sub.get("taskId") + "/retry", Map.of("reason", "back")).get("code"))
                .isEqualTo(200);
        Map<String, Object> retried = awaitTask((String) sub.get("taskId"), 30);
        assertThat(retried.get("status")).isEqualTo("success");
        assertThat(storageService.download((String) retried.get("resultFilePath"), null).readAllBytes()).isNotEmpty();
    }

    @Test
    void emptyUploadIsRefused() throws Exception {
        // A zero-length file sent with valid business data tests the empty-file check on its own.
        Map<String, Object> result = call(HttpMethod.POST, "/collect/convert",
                form("file", file("empty.pdf", new byte[0]), "businessData", JSON.toJSONString(businessData())));
        assertThat(result.get("code")).isEqualTo(500);
        assertThat(result.get("msg")).isEqualTo("上传文件参数不能为空");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> subTask(Map<String, Object> mainTask) {
        return ((List<Map<String, Object>>) mainTask.get("subTasks")).get(0);
    }
}
