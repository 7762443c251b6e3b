package com.zalbenix.proiv.configserver.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ConfigServiceRulesTest {

    private final ConfigService configService = new ConfigService();

    @Test
    public void theHierarchyRunsFromBaseDefaultToTheConfigItself() {
        assertEquals(Arrays.asList("application-default", "inst-default", "application-prod", "inst-prod"),
                configService.getConfigHierarchy("inst", "prod"));
        assertEquals(Arrays.asList("application-default", "application-prod"), configService.getConfigHierarchy("application", "prod"));
        assertEquals(Arrays.asList("application-default", "inst-default"), configService.getConfigHierarchy("inst", "DEFAULT"));
        assertEquals(Collections.emptyList(), configService.getConfigHierarchy("Application", "default"));
    }

    @Test
    public void namesRejectSeparatorsPathCharactersAndBase() {
        assertTrue(configService.isValidName("sales"));
        for (String name : new String[] {"", "a-b", "Base", "a/b", "a\\b", ".hidden", " lead", "a:b", "a*b", "a?b", "a|b", "a<b", "a\"b"}) {
            assertFalse(name, configService.isValidName(name));
        }
        assertTrue(configService.isValidCombination("application", "live"));
        assertFalse(configService.isValidCombination("application", "Default"));
        assertFalse(configService.isValidCombination("sales", "a-b"));
    }
}
