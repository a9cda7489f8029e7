/*
 * Starts the full application on a random port and checks that the generated OpenAPI document is
 * served, so the test fails if the context cannot start.
 */
package com.weldanex.task;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApplicationContextTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void contextStartsOnPostgresAndServesApiDocs() {
        // Only the presence of a "paths" key is checked, not any particular endpoint.
        assertThat(rest.getForObject("/v3/api-docs", String.class)).contains("\"paths\"");
    }
}
