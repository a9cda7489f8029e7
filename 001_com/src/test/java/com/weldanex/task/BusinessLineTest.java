/*
 * Takes one pair of business lines from creation to deletion in a single ordered test. Each step
 * depends on ids and state left by the one before, so the steps cannot be reordered or split
 * without rebuilding that state. Names carry a nanoTime tag so each run creates fresh lines.
 * call() returns the parsed response envelope, whose code, msg and data members the assertions
 * read.
 */
package com.weldanex.task;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

/**
 * Business lines through /config/business-line on PostgreSQL.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BusinessLineTest {

    /**
     * The type token lets exchange turn the JSON body into a generic map instead of a raw type.
     */
    private static final ParameterizedTypeReference<Map<String, Object>> MAP = new ParameterizedTypeReference<>() {
    };

    @Autowired
    private TestRestTemplate rest;

    @Test
    @SuppressWarnings("unchecked")
    void twoLevelsTreeBindingAndDeleteRules() {
        String tag = String.valueOf(System.nanoTime());
        Map<String, Object> first = call(HttpMethod.POST, "/config/business-line",
                Map.of("name", "一级-" + tag, "code", "L1_" + tag));
        Object firstId = ((Map<String, Object>) first.get("data")).get("id");
        Map<String, Object> second = call(HttpMethod.POST, "/config/business-line",
                Map.of("name", "二级-" + tag, "code", "L2_" + tag, "parentId", firstId));
        Map<String, Object> secondData = (Map<String, Object>) second.get("data");
        Object secondId = secondData.get("id");
        assertThat(secondData.get("secondLevel")).isEqualTo(true);
        assertThat(secondData.get("state")).isEqualTo(1);

        // tree: the first-level line carries the second-level one as child
        List<Map<String, Object>> tree = (List<Map<String, Object>>) call(HttpMethod.GET, "/config/business-line/list", null).get("data");
        // orElseThrow fails the test if the new first-level line is missing from the tree, and
        // containsExactly also shows it has no other child.
        Map<String, Object> root = tree.stream().filter(n -> firstId.equals(n.get("id"))).findFirst().orElseThrow();
        assertThat((List<Map<String, Object>>) root.get("children")).extracting(c -> c.get("id")).containsExactly(secondId);

        // a second level under a second level is refused (two levels only)
        assertThat(call(HttpMethod.POST, "/config/business-line",
                Map.of("name", "三级-" + tag, "parentId", secondId)).get("code")).isEqualTo(500);

        // binding on the second-level line, read back
        call(HttpMethod.POST, "/config/business-line/" + secondId + "/binding",
                Map.of("templateDataSetBind", List.of(Map.of("name", "root", "type", "OBJECT"))));
        Map<String, Object> binding = (Map<String, Object>) call(HttpMethod.GET,
                "/config/business-line/" + secondId + "/binding", null).get("data");
        assertThat((List<Object>) binding.get("templateDataSetBind")).hasSize(1);
        // an empty binding clears it, read back empty
        call(HttpMethod.PUT, "/config/business-line/" + secondId + "/binding", Map.of());
        // A PUT with an empty body replaces the stored binding instead of merging with it, so the
        // list reads back empty.
        binding = (Map<String, Object>) call(HttpMethod.GET, "/config/business-line/" + secondId + "/binding", null).get("data");
        assertThat((List<Object>) binding.get("templateDataSetBind")).isEmpty();
        // a field binding sits at its template's place in templateIds, whatever was saved before it
        List<String> templates = new ArrayList<>();
        // Creates three fresh templates with engine type 1; the create call returns each new id as
        // a plain string in data.
        for (int i = 0; i < 3; i++) {
            templates.add((String) call(HttpMethod.POST, "/template/new", Map.of("name", tag + "-t" + i, "engineType", 1)).get("data"));
        }
        // Sets the line's template list in the order t0, t1, t2; the field bindings below are then
        // saved out of that order, t2 first.
        call(HttpMethod.PUT, "/config/business-line/" + secondId + "/binding", Map.of("templateIds", templates));
        String bindUrl = "/config/business-line/" + secondId + "/template/";
        call(HttpMethod.PUT, bindUrl + templates.get(2) + "/bind", Map.of("bindTree", Map.of("name", "third", "type", "OBJECT")));
        call(HttpMethod.PUT, bindUrl + templates.get(1) + "/bind", Map.of("bindTree", Map.of("name", "second", "type", "OBJECT")));
        // t0 never got a bind tree, so reading it gives 404 while its neighbours keep their own
        // trees.
        assertThat(call(HttpMethod.GET, bindUrl + templates.get(0) + "/bind", null).get("code")).isEqualTo(404);
        assertThat(((Map<String, Object>) call(HttpMethod.GET, bindUrl + templates.get(1) + "/bind", null).get("data")).get("name"))
                .isEqualTo("second");
        assertThat(((Map<String, Object>) call(HttpMethod.GET, bindUrl + templates.get(2) + "/bind", null).get("data")).get("name"))
                .isEqualTo("third");
        // binding is refused on a first-level line
        assertThat(call(HttpMethod.GET, "/config/business-line/" + firstId + "/binding", null).get("msg"))
                .isEqualTo("仅二级业务线可配置绑定");

        // a first-level line with children cannot be deleted; once the child is gone it can
        assertThat(call(HttpMethod.DELETE, "/config/business-line/" + firstId, null).get("msg"))
                .isEqualTo("存在二级业务线，禁止删除");
        // The child is deleted first, which lifts the block, so the parent delete that follows
        // succeeds.
        assertThat(call(HttpMethod.DELETE, "/config/business-line/" + secondId, null).get("code")).isEqualTo(200);
        assertThat(call(HttpMethod.DELETE, "/config/business-line/" + firstId, null).get("code")).isEqualTo(200);
    }

    private Map<String, Object> call(HttpMethod method, String url, Object body) {
        // A null body sends the request with no entity, as the GET and DELETE calls here do.
        return rest.exchange(url, method, body == null ? null : new HttpEntity<>(body), MAP).getBody();
    }
}
