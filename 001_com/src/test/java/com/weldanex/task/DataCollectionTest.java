/*
 * Takes one data set through its whole life in a single ordered test. A blank name is checked
 * first, then the set is created with plain, array and object fields and its detail is read back.
 * Next a datasource is registered and the physical tables are created from it, followed by export,
 * delete and re-import, comparing field and item names before and after. Table columns are read
 * directly from the business database through JDBC metadata, and every name carries a nanoTime tag
 * so that runs stay apart.
 */
package com.weldanex.task;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Data sets through /config/data-collection on PostgreSQL, physical table in the business db medbiz.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DataCollectionTest {

    /**
     * The business database in which the created tables are inspected and later dropped.
     */
    private static final String BIZ_URL = "jdbc:postgresql://127.0.0.1:5432/medbiz";
    private static final ParameterizedTypeReference<Map<String, Object>> MAP = new ParameterizedTypeReference<>() {
    };

    @Autowired
    private TestRestTemplate rest;

    @Test
    @SuppressWarnings("unchecked")
    void addDetailCreateTableExportImport() throws Exception {
        String tag = String.valueOf(System.nanoTime());
        String name = "t_ds_" + tag;
        String array = "drugs_" + tag;

        // a blank name is refused by validation
        assertThat(rest.postForEntity("/config/data-collection/add", Map.of("name", " "), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

        // FIELD, ARRAY (with its sub data set) and OBJECT fields
        Map<String, Object> add = Map.of("name", name, "code", "T_DS",
                "fields", List.of(Map.of("name", "hzxm", "type", 0), Map.of("name", array, "type", 1),
                        Map.of("name", "extra", "type", 3)),
                "items", List.of(Map.of("name", array, "fields", List.of(Map.of("name", "drug_name")))));
        // The items entry is matched to the array field by the same name, which gives the array
        // its own field list.
        assertThat(call(HttpMethod.POST, "/config/data-collection/add", add).get("code")).isEqualTo(200);
        Object id = rootId(name);
        Map<String, Object> detail = (Map<String, Object>) call(HttpMethod.GET, "/config/data-collection/detail?id=" + id, null).get("data");
        // Uses contains, not containsExactly, because the detail also lists entries the server
        // adds itself, such as ksmc and orgInfo, which were not in the request.
        assertThat((List<Map<String, Object>>) detail.get("fields")).extracting(f -> f.get("name")).contains("hzxm", "extra", "ksmc");
        assertThat((List<Map<String, Object>>) detail.get("items")).extracting(f -> f.get("name")).contains(array, "orgInfo");

        // physical table (and the ARRAY sub-table) in the business database
        Map<String, Object> ds = new java.util.HashMap<>(Map.of("name", "biz-" + tag, "dbType", "postgresql",
                "host", "127.0.0.1", "port", "5432", "username", "medtask", "password", "medtask", "schemaName", "medbiz"));
        ds.putAll(Map.of("pattern", "public", "state", 1, "category", 2));
        call(HttpMethod.POST, "/config/datasource/add", ds);
        List<Map<String, Object>> dsList = (List<Map<String, Object>>) call(HttpMethod.GET, "/config/datasource/list", null).get("data");
        // The new datasource is looked up in the list by its tagged name to get its id.
        Object dsId = dsList.stream().filter(d -> ("biz-" + tag).equals(d.get("name"))).findFirst().orElseThrow().get("id");
        Map<String, Object> created = (Map<String, Object>) call(HttpMethod.POST, "/config/data-collection/" + id + "/create-table",
                Map.of("datasourceId", String.valueOf(dsId))).get("data");
        assertThat(created.get("created")).isEqualTo(true);
        // hzxm becomes a column, but the array and object fields do not; the array gets its own
        // table named after it, with drug_name and main_id.
        assertThat(columns(name)).contains("id", "ksmc", "hzxm").doesNotContain(array, "extra");
        assertThat(columns(array)).contains("drug_name", "main_id");

        // export, delete, import the exported file again
        byte[] exported = rest.getForObject("/config/data-collection/export/" + id, byte[].class);
        assertThat(call(HttpMethod.GET, "/config/data-collection/del/" + id, null).get("data")).isEqualTo(true);
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The anonymous subclass supplies a file name, because a ByteArrayResource has none and
        // the part would otherwise not be sent as a file upload.
        form.add("file", new ByteArrayResource(exported) {
            @Override
            public String getFilename() {
                return "ds.txt";
            }
        });
        assertThat(call(HttpMethod.POST, "/config/data-collection/import", form).get("data")).isEqualTo(true);
        // The import creates a new record, so its id is looked up again by name.
        Object newId = rootId(name);
        Map<String, Object> again = (Map<String, Object>) call(HttpMethod.GET, "/config/data-collection/detail?id=" + newId, null).get("data");
        // Field names must match in order, while item names may come back in any order.
        assertThat(names(again.get("fields"))).isEqualTo(names(detail.get("fields")));
        assertThat(names(again.get("items"))).containsExactlyInAnyOrderElementsOf(names(detail.get("items")));

        // The re-imported data set and the datasource are removed through the API, and both
        // physical tables are dropped over JDBC.
        call(HttpMethod.GET, "/config/data-collection/del/" + newId, null);
        call(HttpMethod.DELETE, "/config/datasource/delete/" + dsId, null);
        try (Connection c = DriverManager.getConnection(BIZ_URL, "medtask", "medtask")) {
            // IF EXISTS keeps the drop from failing when either table is absent.
            c.createStatement().execute("DROP TABLE IF EXISTS " + name + ", " + array);
        }
    }

    @SuppressWarnings("unchecked")
    private Object rootId(String name) {
        // orElseThrow fails the test when no listed entry has this name; if several match, the
        // first one wins.
        List<Map<String, Object>> roots = (List<Map<String, Object>>) call(HttpMethod.GET, "/config/data-collection/list", null).get("data");
        return roots.stream().filter(r -> name.equals(r.get("name"))).findFirst().orElseThrow().get("id");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> names(Object list) {
        return ((List<Map<String, Object>>) list).stream().map(m -> m.get("name")).toList();
    }

    /**
     * Reads column names from JDBC metadata for the table in the public schema; a table that does
     * not exist gives an empty list rather than an error.
     */
    private static List<String> columns(String table) throws Exception {
        List<String> cols = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(BIZ_URL, "medtask", "medtask");
             ResultSet rs = c.getMetaData().getColumns(null, "public", table, null)) {
            while (rs.next()) {
                cols.add(rs.getString("COLUMN_NAME"));
            }
        }
        return cols;
    }

    private Map<String, Object> call(HttpMethod method, String url, Object body) {
        return rest.exchange(url, method, body == null ? null : new HttpEntity<>(body), MAP).getBody();
    }
}
