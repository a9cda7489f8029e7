/*
 * Runs a directory-monitor scenario end to end over REST against a random-port server. It builds a
 * watched input folder holding a PDF and a JSON file with the same base name, and registers the
 * folder as disabled. It then starts the watcher and checks the status endpoint, the
 * enabled-directory SQL and the moved file. Next it polls the task table until this directory's
 * sub-task leaves pending and processing, and checks that the sub-task succeeded. Last it stops
 * the watcher and checks that both views agree the record is inactive. minimalPdf builds the input
 * bytes in memory, so no fixture file is read.
 */
package com.weldanex.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.mapper.MonitorDirectoryMapper;
import com.weldanex.task.convert.mapper.TaskMapper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Through POST /monitor/directory and /{id}/start: a PDF with its sibling .json already in the
 * folder is taken in by the watcher's start scan, becomes a sub-task that ends SUCCESS (stand-ins on
 * 127.0.0.1:18090) and moves to output/done; the mapper's "enabled = 1" SQL sees the record only while enabled.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MonitorDirectoryTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private TaskMapper taskMapper;
    @Autowired
    private MonitorDirectoryMapper monitorDirectoryMapper;

    @Test
    @SuppressWarnings("unchecked")
    void pdfInWatchedFolderBecomesSuccessfulSubTaskAndMovesToDone() throws Exception {
        // Each run uses fresh temp folders, so its input and output stay apart from the files of
        // any other run.
        Path in = Files.createTempDirectory("monitor-in");
        Path out = Files.createTempDirectory("monitor-out");
        Files.write(in.resolve("report.pdf"), minimalPdf());
        // The base name matches report.pdf, which pairs this JSON with that PDF.
        Files.writeString(in.resolve("report.json"), "{\"hzxm\":\"张三\",\"doc_id\":\"DIR-T1\"}");

        // The record is created with enabled false, so it only becomes active through the /start
        // call below. The mapper checks before and after depend on this starting state.
        Map<String, Object> created = rest.postForObject("/monitor/directory", Map.of(
                "directoryPath", in.toString(), "outputDirectory", out.toString(),
                "filePattern", "*.pdf", "processType", "convert", "enabled", false), Map.class);
        // The response's data.id is a JSON string, so it is parsed to Long before it is used in
        // URLs and compared with mapper ids.
        Long id = Long.valueOf((String) ((Map<String, Object>) created.get("data")).get("id"));

        Map<String, Object> started = rest.postForObject("/monitor/directory/" + id + "/start", null, Map.class);
        assertThat(started.get("code")).isEqualTo(200);
        assertThat(rest.getForObject("/monitor/directory/" + id + "/status", Map.class).get("data")).isEqualTo(true);
        assertThat(monitorDirectoryMapper.selectEnabledDirectories()).anyMatch(d -> d.getId().equals(id));
        // The file is checked straight after /start returns, with no waiting. The start scan must
        // therefore have moved report.pdf into out/done before the response.
        assertThat(Files.exists(out.resolve("done/report.pdf"))).isTrue();

        TaskEntity sub = null;
        // Polls at most 60 times, 500 ms apart, which is about 30 s. It stops as soon as the
        // sub-task's status is neither pending nor processing.
        for (int i = 0; i < 60; i++) {
            // The query matches on this directory id and a non-null parent task id. MyBatis-Plus
            // selectOne throws if more than one row matches, so the directory must yield exactly
            // one sub-task.
            sub = taskMapper.selectOne(Wrappers.lambdaQuery(TaskEntity.class)
                    .eq(TaskEntity::getDirectoryId, id).isNotNull(TaskEntity::getParentTaskId));
            if (sub != null && !"pending".equals(sub.getStatus()) && !"processing".equals(sub.getStatus())) {
                break;
            }
            Thread.sleep(500);
        }
        assertThat(sub).isNotNull();
        // as(...) puts the task's error message into the failure text, so a failed conversion
        // shows its cause.
        assertThat(sub.getStatus()).as(sub.getErrorMessage()).isEqualTo("success");

        // The stop response is not checked here; the status and mapper assertions below verify its
        // effect.
        rest.postForObject("/monitor/directory/" + id + "/stop", null, Map.class);
        assertThat(rest.getForObject("/monitor/directory/" + id + "/status", Map.class).get("data")).isEqualTo(false);
        assertThat(monitorDirectoryMapper.selectEnabledDirectories()).noneMatch(d -> d.getId().equals(id));
    }

    /** A one-page PDF with a correct xref table. */
    private static byte[] minimalPdf() {
        // The five objects are the catalog, page tree, page, content stream and font, and each
        // one's object number is its index plus 1. /Length 43 equals the characters of the stream
        // content between the stream and endstream lines.
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length 43 >>\nstream\nBT /F1 24 Tf 72 700 Td (Monitor test) Tj ET\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // The "0 6" subsection covers free object 0 and the five objects. Every entry line is
        // exactly 20 bytes, including the trailing space and newline.
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        pdf.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < objs.length; i++) {
            // The offset is recorded before the object is written, so it points at "N 0 obj". The
            // first object follows the 9-byte header "%PDF-1.4\n", so its entry reads 0000000009.
            xref.append(String.format("%010d 00000 n \n", pdf.size()));
            pdf.writeBytes(((i + 1) + " 0 obj\n" + objs[i] + "\nendobj\n").getBytes(StandardCharsets.US_ASCII));
        }
        // startxref must hold the byte offset of the "xref" keyword, which is the stream size
        // before the table is appended.
        int start = pdf.size();
        pdf.writeBytes((xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n")
                .getBytes(StandardCharsets.US_ASCII));
        return pdf.toByteArray();
    }
}
