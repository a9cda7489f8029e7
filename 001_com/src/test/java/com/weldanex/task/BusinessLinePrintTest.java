/*
 * Builds its own fixtures through the config API under a unique tag: a parent and a child business
 * line, a data set on the child, and an uploaded template, all then bound together. It then drives
 * the collect endpoints with one request body used three times: a synchronous print, an
 * asynchronous print that is polled, and a print whose data lacks patientInfo. call() returns the
 * parsed JSON envelope, and data() takes its data member.
 */
package com.weldanex.task;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Through /api/collect: a second-level business line bound to an SC_OFDDev template and a data set;
 * print config by id and code, sync generate (file + base64), async generate read until it ends;
 * a print without the required patientInfo index fields is refused.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BusinessLinePrintTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    @SuppressWarnings("unchecked")
    void printThroughBusinessLine() throws Exception {
        // System.nanoTime gives each run distinct names and codes in a shared database.
        String tag = "bp" + System.nanoTime();
        Object l1 = data(call(HttpMethod.POST, "/config/business-line", Map.of("name", "一级" + tag, "code", "P1" + tag))).get("id");
        String code = "P2" + tag;
        // parentId makes this a second-level line, and only such lines accept bindings.
        Object line = data(call(HttpMethod.POST, "/config/business-line", Map.of("name", "二级" + tag, "code", code, "parentId", l1))).get("id");
        call(HttpMethod.POST, "/config/data-collection/add", Map.of("name", "ds_" + tag, "code", "DS" + tag, "docLineId", line));
        List<Map<String, Object>> sets = (List<Map<String, Object>>) call(HttpMethod.GET,
                "/config/data-collection/list?busLineId=" + line, null).get("data");
        // The list is filtered by the new line, so its first entry is the data set just added.
        Object dataSetId = sets.get(0).get("id");
        // The template is created from a multipart form, so the content type must be multipart;
        // the form builder and the MAP type come from TemplateManageTest.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        Object templateId = data(rest.exchange("/template/newOfddev", HttpMethod.POST,
                new HttpEntity<>(TemplateManageTest.ofddevForm("tpl" + tag), headers), TemplateManageTest.MAP).getBody()).get("templateId");
        call(HttpMethod.POST, "/config/business-line/" + line + "/binding",
                Map.of("templateIds", List.of(String.valueOf(templateId)), "dataSetIds", List.of(String.valueOf(dataSetId))));

        // Config is read by id and then by code; both reads must name the same line, and the bound
        // template must report the expected engine.
        Map<String, Object> config = data(call(HttpMethod.GET, "/api/collect/config/" + line, null));
        Map<String, Object> dataSet = ((List<Map<String, Object>>) config.get("datasets")).get(0);
        assertThat(((List<Map<String, Object>>) dataSet.get("templates")).get(0).get("engineName")).isEqualTo("SC_OFDDev");
        assertThat(data(call(HttpMethod.GET, "/api/collect/config/code/" + code, null)).get("businessLineId")).isEqualTo(config.get("businessLineId"));

        // A mutable HashMap is needed because the data entry is replaced later for the refused
        // case, and Map.of would throw on put.
        Map<String, Object> body = new HashMap<>(Map.of("templateId", templateId, "businessLineId", line, "returnBase64", true,
                "bizId", tag, "data", Map.of(
                        "patientInfo", Map.of("hzbh", "P001", "hzxm", "张三", "hzxb", "男", "csrq", "1980-01-01", "zjhm", "110101198001010011"),
                        "doctorInfo", Map.of("applicantCode", "D1", "applicantName", "王医生", "operatorCode", "D2",
                                "operatorName", "李医生", "reviewingCode", "D3", "reviewingName", "赵医生"))));
        Map<String, Object> sync = call(HttpMethod.POST, "/api/collect/generate", body);
        assertThat(sync.get("code")).as(String.valueOf(sync.get("msg"))).isEqualTo(200);
        assertThat(data(sync).get("resultFileUrl")).isNotNull();
        // fileBase64 is present because the body sets returnBase64 to true; only its leading
        // characters are checked.
        assertThat((String) data(sync).get("fileBase64")).startsWith("UEsD");

        String taskId = (String) data(call(HttpMethod.POST, "/api/collect/generate/async", body)).get("taskId");
        Map<String, Object> task = null;
        // Polls up to 60 times at 500 ms, about 30 seconds, and stops on the first status other
        // than PENDING or PROCESSING; if the limit is reached, the last status read is asserted,
        // so the test fails unless it is SUCCESS.
        for (int i = 0; i < 60; i++) {
            task = data(call(HttpMethod.GET, "/api/collect/task/" + taskId, null));
            if (!List.of("PENDING", "PROCESSING").contains(task.get("status"))) {
                break;
            }
            Thread.sleep(500);
        }
        assertThat(task.get("status")).as(String.valueOf(task.get("errorMessage"))).isEqualTo("SUCCESS");
        assertThat(task.get("resultFilePath")).isNotNull();

        // Keeps the same template and line but leaves only doctorInfo in the data, so the refusal
        // with code 400 comes from the missing patientInfo section.
        body.put("data", Map.of("doctorInfo", Map.of("applicantCode", "D1")));
        Map<String, Object> refused = call(HttpMethod.POST, "/api/collect/generate", body);
        assertThat(refused.get("code")).isEqualTo(400);
        assertThat((String) refused.get("msg")).startsWith("缺少必填二级对象 patientInfo");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> result) {
        return (Map<String, Object>) result.get("data");
    }

    private Map<String, Object> call(HttpMethod method, String url, Object body) {
        return rest.exchange(url, method, body == null ? null : new HttpEntity<>(body), TemplateManageTest.MAP).getBody();
    }
}
