/*
 * Runs the URL-based and multipart collect uploads against the app, with a local HTTP server
 * supplying the source PDF. serveFiles starts that server once on a free loopback port before all
 * tests, and stopFiles stops it after them, so request can build a fileUrl from its port. The main
 * test registers a code, submits a PDF by URL, waits for the async task, then checks report
 * records, the single ARCHIVE sync record, the signed body the receiver stub got and a MANUAL
 * resend. It ends by uploading the produced OFD through the multipart form. The second test sends
 * a PNG fileType for the .pdf URL and expects a 400.
 */
package com.weldanex.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson2.JSON;
import com.sun.net.httpserver.HttpServer;
import com.weldanex.storage.core.StorageService;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;

/**
 * Through POST /api/collect/upload (stand-ins on 127.0.0.1:${STUB_PORT}): a fileUrl on loopback is
 * downloaded, converted, reported and synced, signed, to the configured target (the receiver stand-in);
 * GET .../task/{id}/sync lists it, a manual resend adds a record; a fileType that does not match the URL's
 * suffix is refused; the legacy multipart upload of an OFD works.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UploadArchiveTest extends TaskTestSupport {

    private static HttpServer files;

    @Autowired
    private StorageService storageService;

    @BeforeAll
    static void serveFiles() throws Exception {
        byte[] pdf = fixture("sample.pdf");
        // Port 0 lets the OS pick a free port; request reads it back through getAddress.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/files/report.pdf", ex -> {
            // Declares the exact length so the body is sent with a fixed Content-Length.
            ex.sendResponseHeaders(200, pdf.length);
            ex.getResponseBody().write(pdf);
            // close ends the exchange; every request gets the same fixture bytes.
            ex.close();
        });
        files.start();
    }

    @AfterAll
    static void stopFiles() {
        files.stop(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void urlFileIsArchivedSyncedAndResentThenLegacyOfdUploadWorks() throws Exception {
        String tag = String.valueOf(System.nanoTime());
        // Registers code C plus tag, which request sends as categoryCode; request also derives
        // businessLineCode ECG plus tag by dropping the leading C.
        call(HttpMethod.POST, "/config/business-line", Map.of("name", "分类" + tag, "code", "C" + tag));
        Map<String, Object> accepted = data(call(HttpMethod.POST, "/api/collect/upload", request("C" + tag, "PDF")));
        String taskId = (String) accepted.get("taskId");
        // The task endpoint reports lowercase success, while the upload details below use
        // uppercase SUCCESS.
        assertThat(awaitTask(taskId, 30).get("status")).isEqualTo("success");

        Map<String, Object> details = data(call(HttpMethod.GET, "/api/collect/upload/task/" + taskId, null));
        assertThat(details.get("status")).isEqualTo("SUCCESS");
        // Every report record must carry a docId.
        assertThat((List<Map<String, Object>>) details.get("reportRecords")).extracting(r -> r.get("docId")).doesNotContainNull();

        List<Map<String, Object>> sync = data(call(HttpMethod.GET, "/api/collect/upload/task/" + taskId + "/sync", null));
        // Exactly one sync record is expected after the automatic sync: target ARCHIVE with status
        // SENT.
        assertThat(sync).singleElement().satisfies(r -> {
            assertThat(r.get("targetCode")).isEqualTo("ARCHIVE");
            assertThat(r.get("status")).isEqualTo("SENT");
        });
        // The receiver stub must hold a request whose JSON body names this task and whose headers
        // include X-med-sign, matched case-insensitively.
        assertThat(received("/receiver/sync/archive")).anySatisfy(r -> {
            assertThat(JSON.parseObject((String) r.get("body")).getString("taskId")).isEqualTo(taskId);
            assertThat(((Map<String, Object>) r.get("headers")).keySet()).anyMatch("X-med-sign"::equalsIgnoreCase);
        });

        // Manual resend to a second stub path under target code MANUAL; the sync list then holds
        // both records in the order ARCHIVE, MANUAL.
        Map<String, Object> resent = data(call(HttpMethod.POST, "/api/collect/upload/task/" + taskId
                + "/sync?targetCode=MANUAL&targetUrl=" + stubUrl + "/receiver/sync/manual", null));
        assertThat(resent.get("sent")).isEqualTo(true);
        assertThat((List<Map<String, Object>>) data(call(HttpMethod.GET, "/api/collect/upload/task/" + taskId + "/sync", null)))
                .extracting(r -> r.get("targetCode")).containsExactly("ARCHIVE", "MANUAL");

        // legacy multipart: the OFD just produced, on the business line the JSON upload created
        byte[] ofd = storageService.download((String) details.get("resultFilePath"), null).readAllBytes();
        // The OFD bytes come from storage at the finished task's resultFilePath and go out as
        // legacy.ofd, with businessData sent as a JSON string.
        Map<String, Object> legacy = call(HttpMethod.POST, "/api/collect/upload", form("file", file("legacy.ofd", ofd),
                "businessData", JSON.toJSONString(businessData()), "businessLineCode", "ECG" + tag));
        // The legacy upload answers code 200 with its own taskId, which must also finish as
        // success.
        assertThat(legacy.get("code")).isEqualTo(200);
        assertThat(awaitTask((String) ((Map<String, Object>) legacy.get("data")).get("taskId"), 30).get("status"))
                .isEqualTo("success");
    }

    @Test
    void fileTypeNotMatchingTheUrlSuffixIsRefused() throws Exception {
        // categoryCode ANY gives businessLineCode ECGNY; the refusal comes from the PNG fileType
        // against the .pdf URL.
        Map<String, Object> result = call(HttpMethod.POST, "/api/collect/upload", request("ANY", "PNG"));
        assertThat(result.get("code")).isEqualTo(400);
        // Only the start of the message is fixed.
        assertThat((String) result.get("msg")).startsWith("fileType与文件后缀不一致");
    }

    private Map<String, Object> request(String categoryCode, String fileType) throws Exception {
        Map<String, Object> request = new HashMap<>();
        // fileUrl always points at the local server's report.pdf, so only fileType decides whether
        // type and suffix agree.
        request.put("fileUrl", "http://127.0.0.1:" + files.getAddress().getPort() + "/files/report.pdf");
        request.put("fileType", fileType);
        request.put("reportId", "RPT-" + categoryCode);
        request.put("categoryCode", categoryCode);
        // substring(1) drops the first character, e.g. C123 gives ECG123.
        request.put("businessLineCode", "ECG" + categoryCode.substring(1));
        request.put("businessData", businessData());
        return request;
    }
}
