/*
 * Exercises the template management endpoints against the running app and checks results both in
 * responses and on disk under the configured template path. The first test tags every name with a
 * nanoTime value so the name filter in list and page only sees this run's templates. It walks
 * FastConver templates through create, query, edit, state, tree, rebind and delete, then creates
 * an SC_OFDDev template and renders it. The second test creates an SC_OFDDev-type template with no
 * .ot file and expects enabling it to fail with code 400. multipart and call return the response
 * body as a map, and ofddevForm and file build the upload parts.
 */
package com.weldanex.task;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Through /template: FastConver templates (newForFile, twice under one file name, new, list, page,
 * edit, state, treenode, rebind, delete) and SC_OFDDev templates (newOfddev, preview and generate with
 * the stubs/ofddev stand-in, enable); enabling an SC_OFDDev template without its .ot file is refused.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TemplateManageTest {

    /**
     * Type token for reading response bodies as generic maps.
     */
    static final ParameterizedTypeReference<Map<String, Object>> MAP = new ParameterizedTypeReference<>() {
    };

    @Autowired
    private TestRestTemplate rest;

    /**
     * Root folder of stored template files; the path field returned by list is resolved against
     * it.
     */
    @Value("${agent.youhong.template.path}")
    private String templatePath;

    @Test
    @SuppressWarnings("unchecked")
    void fastConverAndOfddevTemplates() throws IOException {
        // Unique tag used in every name and in the uploaded file name, so the name filter in list
        // and page matches only this run.
        String tag = "tm" + System.nanoTime();
        // FastConver from a file, and through /new
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", file(tag + ".ofd", "ofd-bytes"));
        form.add("templateName", tag + "-file");
        form.add("type", "1");
        // The newForFile response data is the new template's id as a string.
        String fileId = (String) multipart(HttpMethod.POST, "/template/newForFile", form).get("data");
        String newId = (String) call(HttpMethod.POST, "/template/new", Map.of("name", tag + "-new", "engineType", 1,
                "templateDataTree", "{\"name\":\"root\",\"type\":\"OBJECT\",\"children\":[]}")).get("data");

        List<Map<String, Object>> list = (List<Map<String, Object>>) call(HttpMethod.GET,
                "/template/list?templateName=" + tag, null).get("data");
        // Both templates match the tag filter in any order; templates from other runs carry other
        // tags.
        assertThat(list).extracting(t -> t.get("id")).containsExactlyInAnyOrder(fileId, newId);
        Map<String, Object> page = (Map<String, Object>) call(HttpMethod.GET,
                "/template/page?pageSize=1&templateName=" + tag, null).get("data");
        // With pageSize 1 and two matching templates, total is 2, pages is 2 and the first page
        // holds one record.
        assertThat(page.get("total")).isEqualTo(2);
        assertThat(page.get("pages")).isEqualTo(2);
        assertThat((List<Object>) page.get("records")).hasSize(1);

        // a second upload under the same file name leaves the first template's file as it was
        MultiValueMap<String, Object> again = new LinkedMultiValueMap<>();
        // Same file name as the first upload but different bytes, to show the second file is
        // stored separately.
        again.add("file", file(tag + ".ofd", "other-bytes"));
        again.add("templateName", tag + "-again");
        String againId = (String) multipart(HttpMethod.POST, "/template/newForFile", again).get("data");
        Map<Object, Object> paths = new HashMap<>();
        ((List<Map<String, Object>>) call(HttpMethod.GET, "/template/list?templateName=" + tag, null).get("data"))
                .forEach(t -> paths.put(t.get("id"), t.get("path")));
        // Reads both stored files through the path each list entry reports; the first must still
        // hold ofd-bytes, so the second upload did not overwrite it.
        assertThat(Files.readString(Paths.get(templatePath, (String) paths.get(fileId)))).isEqualTo("ofd-bytes");
        assertThat(Files.readString(Paths.get(templatePath, (String) paths.get(againId)))).isEqualTo("other-bytes");

        // Management endpoints report success as code 200.
        assertThat(call(HttpMethod.PUT, "/template/edit", Map.of("id", newId, "name", tag + "-edited", "engineType", 1,
                "templateDataTree", "{\"name\":\"root\",\"type\":\"OBJECT\",\"children\":[]}")).get("code")).isEqualTo(200);
        // Sets state 1 on the FastConver template through the state path, whereas the SC_OFDDev
        // template below is enabled through /template/{id}/1.
        assertThat(call(HttpMethod.PUT, "/template/" + newId + "/state/1", null).get("code")).isEqualTo(200);
        // The tree node returned is the templateDataTree given at edit time, whose root is named
        // root.
        assertThat(((Map<String, Object>) call(HttpMethod.GET, "/template/treenode/" + newId, null).get("data"))
                .get("name")).isEqualTo("root");
        assertThat(call(HttpMethod.GET, "/template/rebind/" + newId, null).get("data")).isEqualTo(true);
        // Deletes the file-based template by its id.
        assertThat(call(HttpMethod.DELETE, "/template/" + fileId, null).get("code")).isEqualTo(200);

        // SC_OFDDev in one step, preview and generate through the renderer stand-in, enable
        Map<String, Object> created = (Map<String, Object>) multipart(HttpMethod.POST, "/template/newOfddev",
                ofddevForm(tag)).get("data");
        // newOfddev takes the .ot and schema files in one multipart request and answers with
        // templateId and otPath.
        Object ofddevId = created.get("templateId");
        // Preview is given only the file name of the returned otPath.
        String otName = Paths.get((String) created.get("otPath")).getFileName().toString();
        // The data follows the schema's patientInfo object; hzbh is left out.
        Map<String, Object> preview = call(HttpMethod.POST, "/template/preview", Map.of("otPath", otName,
                "data", Map.of("patientInfo", Map.of("hzxm", "张三"))));
        // as() attaches the response msg to the assertion, so a failure shows why rendering was
        // refused.
        assertThat(preview.get("code")).as(String.valueOf(preview.get("msg"))).isEqualTo(200);
        byte[] ofd = Base64.getDecoder().decode((String) ((Map<String, Object>) preview.get("data")).get("fileBase64"));
        // The decoded fileBase64 must start with PK, the zip signature of an OFD package.
        assertThat(new String(ofd, 0, 2, StandardCharsets.US_ASCII)).isEqualTo("PK");
        // Generation addresses the template by id and passes a file name built from the tag.
        Map<String, Object> generated = call(HttpMethod.POST, "/template/" + ofddevId + "/generate",
                Map.of("data", Map.of("patientInfo", Map.of("hzxm", "李四")), "fileName", "gen_" + tag));
        assertThat(generated.get("code")).as(String.valueOf(generated.get("msg"))).isEqualTo(200);
        // Enables the SC_OFDDev template, which has its .ot file from newOfddev.
        assertThat(call(HttpMethod.PUT, "/template/" + ofddevId + "/1", null).get("code")).isEqualTo(200);
    }

    @Test
    void enablingOfddevTemplateWithoutOtFileIsRefused() {
        // engineType 2 with no file upload creates a template that has no .ot file.
        String id = (String) call(HttpMethod.POST, "/template/new",
                Map.of("name", "no-ot-" + System.nanoTime(), "engineType", 2)).get("data");
        Map<String, Object> resp = call(HttpMethod.PUT, "/template/" + id + "/1", null);
        assertThat(resp.get("code")).isEqualTo(400);
        // The exact refusal text asks for the .ot file to be uploaded first.
        assertThat(resp.get("msg")).isEqualTo("请先上传 .ot 模板文件");
    }

    /**
     * Parts for newOfddev: the name, an .ot text with two patientInfo placeholders, and a JSON
     * schema declaring the same two fields.
     */
    static MultiValueMap<String, Object> ofddevForm(String name) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("name", name);
        form.add("otFile", file("report.ot", "患者 ${patientInfo.hzxm} 编号 ${patientInfo.hzbh}\n"));
        form.add("schemaFile", file("schema.json", "{\"patientInfo\":{\"hzxm\":\"\",\"hzbh\":\"\"}}"));
        return form;
    }

    /**
     * UTF-8 bytes of the text, named so each part is written with a file name.
     */
    static ByteArrayResource file(String name, String content) {
        return new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    /**
     * Sets the multipart content type explicitly so forms go out as multipart with any HTTP
     * method.
     */
    private Map<String, Object> multipart(HttpMethod method, String url, MultiValueMap<String, Object> form) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.exchange(url, method, new HttpEntity<>(form, headers), MAP).getBody();
    }

    /**
     * A null body sends no entity; TestRestTemplate returns error bodies instead of throwing, so
     * callers read the code.
     */
    private Map<String, Object> call(HttpMethod method, String url, Object body) {
        return rest.exchange(url, method, body == null ? null : new HttpEntity<>(body), MAP).getBody();
    }
}
