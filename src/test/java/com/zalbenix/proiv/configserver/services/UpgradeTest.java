package com.zalbenix.proiv.configserver.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalbenix.proiv.configserver.ConfigServerTestBase;
import com.zalbenix.proiv.configserver.upgrade.Upgrader9000to9001;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;

public class UpgradeTest extends ConfigServerTestBase {

    private static final Path ZBD = Paths.get("target/test-classes/zbd.json");

    @Autowired
    private UpgraderService upgraderService;

    @Autowired
    private ZBDConfigService zbdConfigService;

    @Autowired
    private CacheManager cacheManager;

    private int backups(String config) {
        File[] files = appHome.resolve("backup").toFile().listFiles((dir, name) -> name.startsWith(config + "_2"));
        return files == null ? 0 : files.length;
    }

    private void clearCaches() {
        cacheManager.getCache("fullconfigs").clear();
        cacheManager.getCache("appconfigs").clear();
    }

    private void remove(JsonNode config, String parent, String field) {
        ((ObjectNode) config.at(parent)).remove(field);
    }

    /**
     * The shipped base config as 9.0.0.0 had it: no version, none of the nodes that later versions
     * add, and the trace and users nodes that they remove.
     */
    private JsonNode oldBase(JsonNode shipped) {
        JsonNode old = shipped.deepCopy();
        remove(old, "/proiv/config", "version");
        remove(old, "/proiv/clientConnector/aurora/general", "help");
        remove(old, "/proiv/clientConnector/openClient/general", "tokenExpiry");
        remove(old, "/proiv/clientConnector/openClient/services/00000-basedefault/rendition", "liteClient");
        remove(old, "/proiv/clientConnector/openClient/services/00000-basedefault", "security");
        remove(old, "/proiv/virtualMachine", "cache");
        remove(old, "/proiv/virtualMachine", "environment");
        remove(old, "/proiv/virtualMachine/vm/public", "unix");
        remove(old, "/proiv/virtualMachine/database/driver", "cisam");
        remove(old, "/proiv/virtualMachine/database/driver/general", "enableSQLAlarm");
        remove(old, "/proiv/virtualMachine/database/driver/sqlsrv", "removePadding");
        ((ObjectNode) old.at("/proiv/virtualMachine")).putObject("trace").put("suppress", true).put("bufferSize", 10);
        ((ObjectNode) old.at("/proiv/virtualMachine")).putObject("users").putObject("user");
        return old;
    }

    @Test
    public void anOldBaseConfigIsUpgradedOnItsFirstRead() throws Exception {
        Path base = configHome.resolve("application.json");
        byte[] current = Files.readAllBytes(base);
        JsonNode shipped = mapper.readTree(current);
        mapper.writeValue(base.toFile(), oldBase(shipped));
        clearCaches();
        int backupsBefore = backups("application");
        try {
            String properties = rest.getForObject("/config/base/default/virtualMachine/properties", String.class);
            assertTrue(properties.contains("proiv.virtualMachine.cache.size.msgf=1000"));
            assertFalse(properties.contains("trace"));

            ObjectNode expected = shipped.deepCopy();
            ((ObjectNode) expected.at("/proiv/virtualMachine/environment")).putObject("variable");
            ((ObjectNode) expected.at("/proiv/virtualMachine")).putObject("trace");
            assertEquals(expected, mapper.readTree(base.toFile()));
            assertTrue(backups("application") > backupsBefore);

            rest.getForObject("/config/base/default/lexicon/properties", String.class);
            clearCaches();
            rest.getForObject("/config/base/default/lexicon/properties", String.class);
            assertEquals(expected, mapper.readTree(base.toFile()));
        } finally {
            Files.write(base, current);
            clearCaches();
        }
    }

    @Test
    public void anOldZbdIsUpgradedAndMissingDeploymentsRedeployedAtStart() throws Exception {
        addInstance("revived");
        ObjectNode zbd = (ObjectNode) mapper.readTree(ZBD.toFile());
        zbd.put("version", "9.0.0.3");
        ((ObjectNode) zbd.get("deployments")).putArray("revived").addObject().put("container", "VirtualMachine");
        mapper.writeValue(ZBD.toFile(), zbd);
        Path baseProperties = home.resolve("virtual_machine/config/base-default.properties");
        Files.deleteIfExists(baseProperties);
        int backupsBefore = backups("zbd");
        try {
            upgraderService.upgradeZBDConfig();
            assertEquals("9.0.0.5", mapper.readTree(ZBD.toFile()).get("version").asText());
            assertEquals(backupsBefore + 1, backups("zbd"));
            assertTrue(Files.exists(home.resolve("virtual_machine/config/revived-default.properties")));
            assertTrue(Files.exists(baseProperties));
        } finally {
            zbdConfigService.updateZBDConfig(zbdConfigService.getZBDConfig());
        }
    }

    @Test
    public void versionsBelowCurrentWithinNineNeedAnUpgrade() {
        assertTrue(upgraderService.upgradeRequired("9.0.0.0", "9.0.0.5"));
        assertTrue(upgraderService.upgradeRequired("9.0.0.4", "9.0.0.5"));
        assertFalse(upgraderService.upgradeRequired("9.0.0.5", "9.0.0.5"));
        assertFalse(upgraderService.upgradeRequired("9.0.0.6", "9.0.0.5"));
        assertFalse(upgraderService.upgradeRequired("8.0.0.0", "9.0.0.5"));
        assertFalse(upgraderService.upgradeRequired("9.0.0", "9.0.0.5"));
    }

    @Test
    public void aMissingOrNullVersionReadsAsTheFirstNineVersion() throws Exception {
        assertEquals("9.0.0.0", upgraderService.getVersionNumber(mapper.readTree("{}")));
        assertEquals("9.0.0.0", upgraderService.getVersionNumber(mapper.readTree("{\"version\":null}")));
        assertEquals("9.0.0.3", upgraderService.getVersionNumber(mapper.readTree("{\"version\":\"9.0.0.3\"}")));
    }

    @Test
    public void removalsOfPathsThatAreNotThereAreSkipped() throws Exception {
        JsonNode upgraded = new Upgrader9000to9001(mapper, zbdConfigService).upgradeConfigs(
                mapper.readTree("{\"proiv\":{\"config\":{\"version\":\"9.0.0.0\"},\"virtualMachine\":{\"trace\":{\"crtFlag\":1}}}}"), "sales", "default", "proiv");
        assertEquals(mapper.readTree("{\"proiv\":{\"config\":{\"version\":\"9.0.0.1\"},\"virtualMachine\":{\"trace\":{}}}}"), upgraded);
    }
}
