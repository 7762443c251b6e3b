/*
 * Starts the server through the shared base class and checks that the config list answers 200 with
 * a body naming an all key; the test needs no setup of its own.
 */
package com.zalbenix.proiv.configserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ConfigServerStartTest extends ConfigServerTestBase {

    @Test
    public void startsAndListsConfigs() {
        ResponseEntity<String> response = rest.getForEntity("/config/list", String.class);
        assertEquals(HttpStatus.OK, response.getStatusCode());
        assertTrue(response.getBody().contains("\"all\""));
    }
}
