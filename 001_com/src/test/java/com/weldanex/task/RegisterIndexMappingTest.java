/*
 * Creates a register-index mapping under a collection id taken from System.nanoTime and finds it
 * through the list endpoint. It binds a second JSON to the mapping and reads the detail back. The
 * check is that regIndexJson keeps the value it was added with, while bindRegIndexJson holds the
 * bound value and state reads 1. It also checks the refusal message for an update of an unknown
 * id, then deletes the mapping.
 */
package com.weldanex.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Register-index mapping add, list, bind, detail.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RegisterIndexMappingTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void bindReplacesOnlyTheBoundJson() {
        // The id comes from nanoTime so that this collection starts empty, and the list below
        // should hold only the mapping added here.
        long collectionId = System.nanoTime();
        rest.postForObject("/config/register-index-mapping/add",
                Map.of("name", "reg", "dataCollectionId", collectionId, "data", "{\"zjhm\":\"\"}"), JsonNode.class);
        JsonNode list = rest.getForObject("/config/register-index-mapping/list?dataCollectionId=" + collectionId, JsonNode.class)
                .path("data");
        assertThat(list).hasSize(1);
        String id = list.get(0).path("id").asText();

        // The bound JSON is posted as a raw string body rather than as a map.
        rest.postForObject("/config/register-index-mapping/bind/" + id, "{\"zjhm\":\"${sfzh}\"}", JsonNode.class);
        JsonNode detail = rest.getForObject("/config/register-index-mapping/detail/" + id, JsonNode.class).path("data");
        assertThat(detail.path("regIndexJson").asText()).isEqualTo("{\"zjhm\":\"\"}");
        assertThat(detail.path("bindRegIndexJson").asText()).isEqualTo("{\"zjhm\":\"${sfzh}\"}");
        assertThat(detail.path("state").asInt()).isEqualTo(1);

        // an update for an id that does not exist is refused
        assertThat(rest.postForObject("/config/register-index-mapping/update", Map.of("id", 1L, "name", "x"), JsonNode.class)
                .path("msg").asText()).isEqualTo("挂号索引映射不存在");
        // Removes the mapping created above through the del endpoint, a GET request.
        rest.getForObject("/config/register-index-mapping/del/" + id, JsonNode.class);
    }
}
