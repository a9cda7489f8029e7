/*
 * Drives the template designer endpoints end to end against the app running on a random port. The
 * round-trip test chains calls: the PNG import yields the templateId used to build a one-text-box
 * layout, generation writes a cj_template row that is then found by the field name, and that row's
 * id and the templateId drive open and download. Document generation with the same layout is
 * expected to stop at the licence check. The second test reads the refusal from captured console
 * output because the endpoint only answers 500. post and upload are the request helpers, and png
 * and pdf build the import files in memory.
 */
package com.weldanex.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Through /designer (create, import PNG and PDF, generate template into cj_template, open, download,
 * generate document up to the licence refusal) and the /template/test refusal.
 * Needs the stand-in server (STUB_PORT) and the engine stand-in built by stubs/native/build.sh.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class TemplateDesignerTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    @SuppressWarnings("unchecked")
    void designerRoundTripEndsAtLicenceRefusal() throws Exception {
        // The designer API reports success as code 0; create is posted with an empty body.
        assertThat(post("/designer/create", null).get("code")).isEqualTo(0);
        // The PNG import's data supplies templateId, reused for the layout and the download.
        Map<String, Object> png = (Map<String, Object>) upload("image.png", png()).get("data");
        // Each PDF page comes back as a data URL of a PNG rendering; two pages are expected
        // because pdf() adds two.
        List<Map<String, Object>> pdfPages = (List<Map<String, Object>>) ((Map<String, Object>) upload("form.pdf", pdf()).get("data")).get("pages");
        assertThat(pdfPages).hasSize(2).allSatisfy(p -> assertThat((String) p.get("image")).startsWith("data:image/png;base64,"));

        // A nanoTime-based field name makes this run's template row unique, so the LIKE lookup
        // below finds only it.
        String field = "f" + System.nanoTime();
        // Minimal layout: one 100 by 50 page holding one TextBox named by field, with boundaries
        // given as space-separated numbers.
        Map<String, Object> template = Map.of("TemplateId", png.get("templateId"), "pages", List.of(Map.of(
                "base", Map.of("Boundary", "0 0 100 50", "TemplatePageId", "0"),
                "elements", List.of(Map.of("base", Map.of("EleType", "TextBox", "Name", field, "Boundary", "10 10 40 8"),
                        "exc", Map.of("FontSize", "12", "Color", "#0000ff"))))));
        assertThat(post("/designer/generate", template).get("code")).isEqualTo(0);
        // queryForMap throws unless exactly one row matches, so a missing or duplicated template
        // fails here.
        Map<String, Object> row = jdbc.queryForMap("SELECT id, path, template_data_xml, template_data_tree FROM cj_template WHERE template_data_xml LIKE ?", "%" + field + "%");
        assertThat((String) row.get("path")).endsWith(".ofd");
        assertThat((String) row.get("template_data_tree")).contains(field).contains("TextBox");

        // open is keyed by the database id of the row, while download below uses the templateId
        // from the import.
        Map<String, Object> opened = (Map<String, Object>) rest.getForObject("/designer/open?templateName=" + row.get("id"), Map.class).get("data");
        assertThat(JSON.toJSONString(opened.get("pages"))).contains(field);
        byte[] download = rest.getForObject("/designer/download?templateId=" + png.get("templateId"), byte[].class);
        // An OFD package is a zip container, so the download must start with the zip signature PK.
        assertThat(new String(download, 0, 2)).isEqualTo("PK");

        // Fills the same template with one data record keyed by the field name; code 1 with the
        // licence message is the expected end.
        Map<String, Object> document = post("/designer/document", Map.of("template", template, "data", List.of(Map.of(field, "张三"))));
        assertThat(document.get("code")).isEqualTo(1);
        assertThat((String) document.get("message")).contains("授权无效");
    }

    @Test
    void templateTestEndsAtLicenceRefusal(CapturedOutput output) {
        // The refusal surfaces as HTTP 500 rather than a coded body, so the message, including the
        // machine code line, is checked in the captured output.
        assertThat(rest.getForEntity("/template/test", String.class).getStatusCode().value()).isEqualTo(500);
        assertThat(output.getAll()).contains("授权无效").contains("机器码为");
    }

    private Map<String, Object> post(String url, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The body is serialized with fastjson to a string under a JSON content type; a null body
        // is sent as an empty string.
        return rest.postForObject(url, new HttpEntity<>(body == null ? "" : JSON.toJSONString(body), headers), Map.class);
    }

    private Map<String, Object> upload(String name, byte[] content) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Named resource so the file part is written with the given file name.
        form.add("file", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        return rest.postForObject("/designer/import", form, Map.class);
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 400 by 200 RGB image, all black since no pixel is set, encoded as PNG.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static byte[] pdf() throws Exception {
        // Two blank default-size pages saved to memory; try-with-resources closes both the
        // document and the stream.
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            doc.save(out);
            return out.toByteArray();
        }
    }
}
