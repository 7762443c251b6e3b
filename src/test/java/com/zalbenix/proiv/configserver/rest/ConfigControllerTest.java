/*
 * Drives the config REST endpoints, plus one STOMP deploy call, against the running server. Each
 * test checks the responses, the files in the scratch config folder and the deployments held by
 * ZBDConfigService. Every class shares that folder and files stay between tests, so each test
 * creates instances and profiles under names of its own.
 */
package com.zalbenix.proiv.configserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalbenix.proiv.configserver.ConfigServerTestBase;
import com.zalbenix.proiv.configserver.configobjects.Deployment;
import com.zalbenix.proiv.configserver.services.ZBDConfigService;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class ConfigControllerTest extends ConfigServerTestBase {

    /**
     * JSON pointer to the SOAP services map in applicationConnector forms, used by the removal
     * test.
     */
    private static final String SOAP_SERVICES = "/proiv/applicationConnector/webServices/soapServices";

    @Autowired
    private ZBDConfigService zbdConfigService;

    /**
     * The path must lead to an existing object: a missing path gives a MissingNode and the cast
     * throws.
     */
    private ObjectNode node(JsonNode form, String path) {
        return (ObjectNode) form.at(path);
    }

    /**
     * The round trip a client makes: load the lexicon form, change one field, save it unconfirmed
     * and require 200.
     */
    private void setLogLevel(String instance, String profile, String logLevel) throws IOException {
        ObjectNode form = form(instance, profile, "lexicon");
        node(form, "/proiv/lexicon/general").put("logLevel", logLevel);
        assertEquals(HttpStatus.OK, save(instance, profile, "lexicon", false, form).getStatusCode());
    }

    /**
     * Reads a saved config file straight from disk, without going through the server.
     */
    private JsonNode file(String name) throws IOException {
        return mapper.readTree(configHome.resolve(name + ".json").toFile());
    }

    /**
     * Counts backup files whose names start with the config and then _2, so the prefix keeper does
     * not also match keeper-extra backups.
     */
    private int backups(String config) {
        return appHome.resolve("backup").toFile().list((dir, name) -> name.startsWith(config + "_2")).length;
    }

    private String text(String path) {
        return rest.getForObject(path, String.class);
    }

    @Test
    public void getsOneApplicationAsJsonWithFieldMetaOrAsProperties() throws IOException {
        addInstance("reader");
        JsonNode json = getJson("/config/reader/default/lexicon/json");
        assertEquals("INFO", json.at("/proiv/lexicon/general/logLevel").asText());
        JsonNode logLevel = json.at("/fieldMeta/parentValueMap/root_proiv_lexicon_general_logLevel");
        assertEquals("base-default", logLevel.get("parent").asText());
        assertFalse(logLevel.get("owned").asBoolean());

        assertTrue(text("/config/reader/default/lexicon/properties").contains("proiv.lexicon.general.logLevel=INFO\n"));
        HttpHeaders versionHeader = new HttpHeaders();
        versionHeader.set("config-version", "9.0.0.5");
        assertEquals(HttpStatus.NOT_MODIFIED, rest.exchange("/config/reader/default/lexicon/properties", HttpMethod.GET,
                new HttpEntity<>(versionHeader), String.class).getStatusCode());
        assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/config/reader/default/noSuchApplication/json", String.class).getStatusCode());
    }

    /**
     * A save keeps only values that differ from the parents: logLevel DEBUG is written, the
     * inherited workDirectory is not, and the old file goes into one backup. Resetting logLevel
     * through resetFields drops the override, the whole proiv/lexicon object leaves the file, and
     * the value falls back to INFO. An empty body is refused with 400.
     */
    @Test
    public void savesOnlyTheOverridesAndBacksUpTheOldFile() throws IOException {
        addInstance("writer");
        setLogLevel("writer", "default", "DEBUG");

        JsonNode saved = file("writer");
        assertEquals("DEBUG", saved.at("/proiv/lexicon/general/logLevel").asText());
        assertTrue(saved.at("/proiv/lexicon/general/workDirectory").isMissingNode());
        assertEquals(1, backups("writer"));
        JsonNode json = getJson("/config/writer/default/lexicon/json");
        assertEquals("DEBUG", json.at("/proiv/lexicon/general/logLevel").asText());
        assertTrue(json.at("/fieldMeta/parentValueMap/root_proiv_lexicon_general_logLevel/owned").asBoolean());

        ObjectNode reset = mapper.createObjectNode();
        reset.set("formData", form("writer", "default", "lexicon"));
        reset.putArray("resetFields").add("root_proiv_lexicon_general_logLevel");
        send(HttpMethod.PUT, "/config/writer/default/lexicon/false", reset.toString());
        assertTrue(file("writer").at("/proiv/lexicon").isMissingNode());
        assertTrue(text("/config/writer/default/lexicon/properties").contains("logLevel=INFO"));

        assertEquals(HttpStatus.BAD_REQUEST, send(HttpMethod.PUT, "/config/writer/default/lexicon/false", "").getStatusCode());
    }

    /**
     * parent-child overrides a function that parent-default adds. An unconfirmed removal in parent
     * therefore answers with status confirm, lists parent-child and leaves the file as it was.
     * Resending with confirmed true removes the service from both files.
     */
    @Test
    public void removingWhatAChildOwnsWaitsForConfirmation() throws IOException {
        addInstance("parent");
        ObjectNode form = form("parent", "default", "applicationConnector");
        node(form, SOAP_SERVICES).set("12345-parentdefault", mapper.readTree(
                "{\"name\":\"ParentService\",\"functions\":{\"12345-parentdefault\":{\"name\":\"parentFunction\",\"dataType\":\"string\"}}}"));
        save("parent", "default", "applicationConnector", false, form);
        send(HttpMethod.POST, "/config/parent/child", null);
        ObjectNode childForm = form("parent", "child", "applicationConnector");
        node(childForm, SOAP_SERVICES + "/12345-parentdefault/functions/12345-parentdefault").put("dataType", "int");
        save("parent", "child", "applicationConnector", false, childForm);

        ObjectNode removal = form("parent", "default", "applicationConnector");
        node(removal, SOAP_SERVICES).remove("12345-parentdefault");
        assertEquals("{\"status\":\"confirm\",\"children\":[\"parent-child\"]}", save("parent", "default", "applicationConnector", false, removal).getBody());
        assertFalse(file("parent").at(SOAP_SERVICES + "/12345-parentdefault").isMissingNode());

        assertEquals(HttpStatus.OK, save("parent", "default", "applicationConnector", true, removal).getStatusCode());
        assertTrue(file("parent").at(SOAP_SERVICES + "/12345-parentdefault").isMissingNode());
        assertTrue(file("parent-child").at(SOAP_SERVICES + "/12345-parentdefault").isMissingNode());
    }

    /**
     * Deploys lexparent-child to VirtualMachine over STOMP and waits until the deployments
     * broadcast shows one entry for it. A confirmed lexicon removal in the parent then strips the
     * child's override and marks that deployment dirty.
     */
    @Test
    public void aLexiconChangeAppliedToAChildMarksTheChildsVirtualMachineDirty() throws Exception {
        addInstance("lexparent");
        send(HttpMethod.POST, "/config/lexparent/child", null);
        ObjectNode form = form("lexparent", "default", "lexicon");
        node(form, "/proiv/lexicon/general").set("12345-lexparentdefault", mapper.readTree("{\"name\":\"shared\"}"));
        save("lexparent", "default", "lexicon", false, form);
        ObjectNode childForm = form("lexparent", "child", "lexicon");
        node(childForm, "/proiv/lexicon/general/12345-lexparentdefault").put("name", "own");
        save("lexparent", "child", "lexicon", false, childForm);
        StompSession session = connect();
        BlockingQueue<JsonNode> deployments = subscribe(session, "/topic/deployments");
        sendJson(session, "/app/zbd/deploy", "{\"configuration\":\"lexparent-child\",\"container\":\"VirtualMachine\",\"confirmed\":true}");
        await(deployments, d -> d.path("lexparent-child").size() == 1);

        node(form, "/proiv/lexicon/general").remove("12345-lexparentdefault");
        assertEquals(HttpStatus.OK, save("lexparent", "default", "lexicon", true, form).getStatusCode());
        assertTrue(file("lexparent-child").at("/proiv/lexicon/general/12345-lexparentdefault").isMissingNode());
        assertTrue(zbdConfigService.getZBDConfig().getDeployments().get("lexparent-child").get(0).isDirty());
    }

    /**
     * Each of the eight saves backs up the previous file, yet only six backups remain for the
     * config.
     */
    @Test
    public void keepsSixBackupsPerConfigPerDay() throws IOException {
        addInstance("keeper");
        for (int save = 0; save < 8; save++) {
            setLogLevel("keeper", "default", "LEVEL" + save);
        }
        assertEquals(6, backups("keeper"));
    }

    /**
     * heir-tier's parents, nearest first, are base-tier, heir and base-default. heir-tier and
     * base-tier both set WARN, so logLevel's parent is base-tier, heir-tier still owns it, and the
     * equal values land in matchedValueMap. workDirectory, set by neither tier nor by heir, traces
     * back to base-default.
     */
    @Test
    public void fieldMetaNamesTheNearestParentAndMatchesOwnedValues() throws IOException {
        addInstance("heir");
        send(HttpMethod.POST, "/config/base/tier", null);
        send(HttpMethod.POST, "/config/heir/tier", null);
        setLogLevel("heir", "tier", "WARN");
        setLogLevel("base", "tier", "WARN");

        JsonNode fieldMeta = getJson("/config/heir/tier/lexicon/json").get("fieldMeta");
        JsonNode logLevel = fieldMeta.at("/parentValueMap/root_proiv_lexicon_general_logLevel");
        assertEquals("base-tier", logLevel.get("parent").asText());
        assertTrue(logLevel.get("owned").asBoolean());
        assertTrue(fieldMeta.at("/matchedValueMap").has("root_proiv_lexicon_general_logLevel"));
        assertEquals("base-default", fieldMeta.at("/parentValueMap/root_proiv_lexicon_general_workDirectory/parent").asText());
    }

    /**
     * Base names ignore case: BASE/mapped creates application-mapped.json, base writes to it, and
     * the config name Base-mapped serves it.
     */
    @Test
    public void baseNamesMapToTheApplicationConfigs() throws IOException {
        send(HttpMethod.POST, "/config/BASE/mapped", null);
        setLogLevel("base", "mapped", "TRACE");
        assertEquals("TRACE", file("application-mapped").at("/proiv/lexicon/general/logLevel").asText());
        assertTrue(text("/config/Base-mapped/default/lexicon/properties").contains("logLevel=TRACE"));
    }

    /**
     * Reading cached-default first fills any cache with refreshInterval 60 from base; after
     * base-default saves 45, the same request must show 45.
     */
    @Test
    public void aBaseChangeReachesCachedChildConfigs() throws IOException {
        addInstance("cached");
        assertTrue(text("/config/cached/default/analytics/properties").contains("refreshInterval=60"));
        ObjectNode form = form("base", "default", "analytics");
        node(form, "/proiv/analytics/general").put("refreshInterval", 45);
        save("base", "default", "analytics", false, form);
        assertTrue(text("/config/cached/default/analytics/properties").contains("refreshInterval=45"));
    }

    /**
     * Files apply in upload order over the form data. The first sets logLevel WARN and size 100,
     * skipping the comment and the blank line. The second overrides size with 200 and adds
     * enabled. A line with no '=' fails the migration, and the endpoint answers 500 with a fixed
     * message.
     */
    @Test
    public void importsSettingsFilesIntoTheFormDataInOrder() throws IOException {
        ResponseEntity<String> imported = importFiles("proiv.lexicon.general.logLevel=WARN\n# comment\n\nproiv.lexicon.cache.size=100\n",
                "proiv.lexicon.cache.size=200\nproiv.lexicon.cache.enabled=true\n");
        assertEquals(HttpStatus.OK, imported.getStatusCode());
        assertEquals(mapper.readTree("{\"proiv\":{\"lexicon\":{\"general\":{\"logLevel\":\"WARN\"},\"cache\":{\"size\":200,\"enabled\":true}}}}"),
                mapper.readTree(imported.getBody()));

        ResponseEntity<String> failed = importFiles("not a setting\n");
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, failed.getStatusCode());
        assertEquals("Failed to perform migration", failed.getBody());
    }

    /**
     * Multipart request: a JSON data part whose formData is JSON text held in a string, then one
     * file part per argument. The filename override makes each resource go out as a file part
     * rather than a plain field.
     */
    private ResponseEntity<String> importFiles(String... files) {
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        parts.add("data", new HttpEntity<>("{\"formData\":\"{\\\"proiv\\\":{\\\"lexicon\\\":{\\\"general\\\":{\\\"logLevel\\\":\\\"INFO\\\"}}}}\"}", json));
        for (String file : files) {
            parts.add("file", new ByteArrayResource(file.getBytes()) {
                @Override
                public String getFilename() {
                    return "settings.txt";
                }
            });
        }
        HttpHeaders multipart = new HttpHeaders();
        multipart.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.exchange("/config/import/section", HttpMethod.PUT, new HttpEntity<>(parts, multipart), String.class);
    }

    @Test
    public void listsAllAndRecentConfigs() throws IOException {
        addInstance("listed");
        addInstance("touched");
        send(HttpMethod.POST, "/config/listed/extra", null);
        // Ahead of every other test's files: listed's newest file is newer than touched's.
        long later = System.currentTimeMillis() + 3600000;
        // Trace: listed's files are stamped later and later+2000, touched's later+1000. Ranked by
        // each instance's newest file, listed comes first and touched second.
        assertTrue(configHome.resolve("listed.json").toFile().setLastModified(later));
        assertTrue(configHome.resolve("touched.json").toFile().setLastModified(later + 1000));
        assertTrue(configHome.resolve("listed-extra.json").toFile().setLastModified(later + 2000));
        JsonNode list = getJson("/config/list");
        assertTrue(list.get("all").toString().contains("{\"id\":\"listed\"}"));
        assertEquals("listed", list.at("/recent/0/id").asText());
        assertEquals("touched", list.at("/recent/1/id").asText());
    }

    /**
     * Checks both answers: getVersion counts as in use and is refused, while unusedFunction is
     * accepted.
     */
    @Test
    public void aSoapFunctionNameInUseIsNotValid() throws IOException {
        assertFalse(getJson("/config/validate/soapFunction/getVersion").get("isValid").asBoolean());
        assertTrue(getJson("/config/validate/soapFunction/unusedFunction").get("isValid").asBoolean());
    }

    /**
     * Adding writes added.json. A second add of the same id gets 400, and so does an id with a
     * hyphen, which the file names use between instance and profile.
     */
    @Test
    public void addsAnInstanceWithAValidUniqueName() {
        assertEquals(HttpStatus.OK, send(HttpMethod.POST, "/config/add", "{\"id\":\"added\"}").getStatusCode());
        assertTrue(Files.exists(configHome.resolve("added.json")));
        assertEquals(HttpStatus.BAD_REQUEST, send(HttpMethod.POST, "/config/add", "{\"id\":\"added\"}").getStatusCode());
        assertEquals(HttpStatus.BAD_REQUEST, send(HttpMethod.POST, "/config/add", "{\"id\":\"bad-name\"}").getStatusCode());
    }

    /**
     * Profiles come from the instance's own files and from base. default is true because
     * profiled.json exists, and shared is false because only application-shared.json does. An
     * unknown instance gives 400.
     */
    @Test
    public void listsProfilesMarkingThoseWithTheirOwnFile() throws IOException {
        addInstance("profiled");
        send(HttpMethod.POST, "/config/base/shared", null);
        JsonNode profiles = getJson("/config/profiled/profiles");
        assertTrue(profiles.get("default").asBoolean());
        assertFalse(profiles.get("shared").asBoolean());
        assertEquals(HttpStatus.BAD_REQUEST, rest.getForEntity("/config/unknown/profiles", String.class).getStatusCode());
    }

    /**
     * The response maps the new profile to true and grower-extra.json is written; adding the same
     * profile again gives 400.
     */
    @Test
    public void addsAProfile() throws IOException {
        addInstance("grower");
        ResponseEntity<String> added = send(HttpMethod.POST, "/config/grower/extra", null);
        assertTrue(mapper.readTree(added.getBody()).get("extra").asBoolean());
        assertTrue(Files.exists(configHome.resolve("grower-extra.json")));
        assertEquals(HttpStatus.BAD_REQUEST, send(HttpMethod.POST, "/config/grower/extra", null).getStatusCode());
    }

    /**
     * A profile with its own file is copied with its overrides, so copier-second carries ERROR. A
     * profile known only through base still yields a file for the new profile.
     */
    @Test
    public void copiesAProfileWithItsOwnFileOrKnownThroughBase() throws IOException {
        addInstance("copier");
        send(HttpMethod.POST, "/config/copier/first", null);
        setLogLevel("copier", "first", "ERROR");
        assertEquals(HttpStatus.OK, send(HttpMethod.POST, "/config/copy/copier/first/second", null).getStatusCode());
        assertEquals("ERROR", file("copier-second").at("/proiv/lexicon/general/logLevel").asText());

        send(HttpMethod.POST, "/config/base/inherited", null);
        assertEquals(HttpStatus.OK, send(HttpMethod.POST, "/config/copy/copier/inherited/third", null).getStatusCode());
        assertTrue(Files.exists(configHome.resolve("copier-third.json")));
    }

    /**
     * Deleting the instance removes its own file, every profile file and its entry in the list.
     */
    @Test
    public void removesAnInstanceAndItsProfiles() throws IOException {
        addInstance("doomed");
        send(HttpMethod.POST, "/config/doomed/extra", null);
        assertEquals(HttpStatus.OK, send(HttpMethod.DELETE, "/config/doomed", null).getStatusCode());
        assertFalse(Files.exists(configHome.resolve("doomed.json")));
        assertFalse(Files.exists(configHome.resolve("doomed-extra.json")));
        assertFalse(getJson("/config/list").toString().contains("doomed"));
    }

    /**
     * Deleting a profile removes its file, but base default is refused and application.json stays.
     * Deleting a base profile drops that profile's deployments for every instance
     * (trimmed-dropped) and keeps the others (trimmed-kept). Deleting an instance's default
     * removes its main file and its deployments.
     */
    @Test
    public void removesAProfileButNeverBaseDefault() {
        addInstance("trimmed");
        send(HttpMethod.POST, "/config/trimmed/extra", null);
        assertEquals(HttpStatus.OK, send(HttpMethod.DELETE, "/config/trimmed/extra", null).getStatusCode());
        assertFalse(Files.exists(configHome.resolve("trimmed-extra.json")));
        assertEquals(HttpStatus.BAD_REQUEST, send(HttpMethod.DELETE, "/config/base/default", null).getStatusCode());
        assertTrue(Files.exists(configHome.resolve("application.json")));

        send(HttpMethod.POST, "/config/base/dropped", null);
        send(HttpMethod.POST, "/config/base/kept", null);
        assertEquals(HttpStatus.OK, send(HttpMethod.DELETE, "/config/base/dropped", null).getStatusCode());
        Map<String, List<Deployment>> deployments = zbdConfigService.getZBDConfig().getDeployments();
        assertFalse(deployments.containsKey("trimmed-dropped"));
        assertTrue(deployments.containsKey("trimmed-kept"));

        send(HttpMethod.DELETE, "/config/trimmed/default", null);
        assertFalse(Files.exists(configHome.resolve("trimmed.json")));
        assertFalse(zbdConfigService.getZBDConfig().getDeployments().containsKey("trimmed"));
    }

    /**
     * For served-layer the server lists four sources, most specific first: the instance profile,
     * the base profile, the instance, then base. They are matched by file name suffix.
     */
    @Test
    public void theConfigServerListsPropertySourcesMostSpecificFirst() throws IOException {
        addInstance("served");
        send(HttpMethod.POST, "/config/served/layer", null);
        send(HttpMethod.POST, "/config/base/layer", null);
        JsonNode sources = getJson("/served/layer").get("propertySources");
        String[] expected = {"served-layer.json", "application-layer.json", "served.json", "application.json"};
        assertEquals(expected.length, sources.size());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(sources.get(i).get("name").asText().endsWith("/" + expected[i]));
        }
    }
}
