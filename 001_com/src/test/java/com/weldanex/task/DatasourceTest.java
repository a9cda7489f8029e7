/*
 * Seeds a small table in the business database over JDBC, then registers that database as a
 * datasource through the API and reads it back. The checks are a connection test, the table list
 * and a filtered row query, ending with a delete and a check that the id is no longer found. The
 * datasource name carries a nanoTime tag, so the duplicate check sees only this run's entry.
 */
package com.weldanex.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Datasource management against the business database medbiz (PostgreSQL).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DatasourceTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void addedDatasourceReadsTablesAndRowsOfBusinessDatabase() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/medbiz", "medtask", "medtask");
             Statement s = c.createStatement()) {
            // IF NOT EXISTS and ON CONFLICT DO NOTHING let the seeding run again on a database
            // that already holds the table and rows.
            s.execute("CREATE TABLE IF NOT EXISTS ds_test_patient (id bigint PRIMARY KEY, name varchar(50))");
            s.execute("INSERT INTO ds_test_patient VALUES (1, 'Zhang'), (2, 'Li') ON CONFLICT (id) DO NOTHING");
        }
        String name = "medbiz-" + System.nanoTime();
        Map<String, Object> ds = Map.of("name", name, "dbType", "postgresql", "host", "127.0.0.1", "port", "5432",
                "username", "medtask", "password", "medtask", "schemaName", "medbiz", "category", 0);
        // The same map is posted twice, so the only difference in the second add is that the name
        // repeats.
        assertThat(rest.postForObject("/config/datasource/add", ds, JsonNode.class).path("code").asInt()).isEqualTo(200);
        // the same name a second time is refused
        assertThat(rest.postForObject("/config/datasource/add", ds, JsonNode.class).path("msg").asText()).isEqualTo("数据源名称重复");

        JsonNode list = rest.getForObject("/config/datasource/list?name=" + name, JsonNode.class).path("data");
        // The name filter must find exactly one entry, which shows the refused duplicate added
        // nothing.
        assertThat(list).hasSize(1);
        String id = list.get(0).path("id").asText();

        assertThat(rest.getForObject("/config/datasource/testById/" + id, JsonNode.class).path("data").asBoolean()).isTrue();
        assertThat(rest.postForObject("/config/datasource/tablesById", Map.of("id", id), JsonNode.class).path("data").toString())
                .contains("\"ds_test_patient\"");
        // filterCondition is passed as condition text; with id = 2, only the second seeded row
        // matches.
        JsonNode rows = rest.postForObject("/config/datasource/data",
                Map.of("id", id, "tableName", "ds_test_patient", "filterCondition", "id = 2"), JsonNode.class).path("data");
        assertThat(rows).hasSize(1);
        assertThat(rows.get(0).path("name").asText()).isEqualTo("Li");

        rest.delete("/config/datasource/delete/" + id);
        assertThat(rest.getForObject("/config/datasource/testById/" + id, JsonNode.class).path("msg").asText()).isEqualTo("数据源不存在");
    }
}
