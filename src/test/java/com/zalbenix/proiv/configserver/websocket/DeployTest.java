package com.zalbenix.proiv.configserver.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalbenix.proiv.configserver.ConfigServerTestBase;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.springframework.messaging.simp.stomp.StompSession;
import org.w3c.dom.Document;

public class DeployTest extends ConfigServerTestBase {

    private static String message(String configuration, String container, boolean confirmed, String... dependencies) {
        return "{\"configuration\":\"" + configuration + "\",\"container\":\"" + container + "\",\"confirmed\":" + confirmed
                + ",\"dependencies\":" + (dependencies.length == 0 ? "null" : "[\"" + String.join("\",\"", dependencies) + "\"]") + "}";
    }

    private static String containers(JsonNode deployments, String configuration) {
        StringBuilder names = new StringBuilder();
        deployments.path(configuration).forEach(deployment -> names.append(deployment.get("container").asText()).append(' '));
        return names.toString().trim();
    }

    private JsonNode warConfig(Path war) throws IOException {
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + war.toUri()), Collections.emptyMap())) {
            return mapper.readTree(new String(Files.readAllBytes(zip.getPath("WEB-INF/resources/config.json")), StandardCharsets.UTF_8));
        }
    }

    private JsonNode deploy(StompSession session, BlockingQueue<JsonNode> deployments, String configuration, String container,
                            String expected, String... dependencies) throws Exception {
        sendJson(session, "/app/zbd/deploy", message(configuration, container, true, dependencies));
        return await(deployments, d -> containers(d, configuration).equals(expected));
    }

    @Test
    public void initAnswersTheStartingState() throws Exception {
        JsonNode init = await(subscribe(connect(), "/app/zbd/init"), m -> true);
        assertEquals(6, init.get("containers").size());
        assertEquals(8092, init.at("/containers/Application/http").asInt());
        assertTrue(init.get("deployed").has("application"));
        assertEquals("linux", init.get("operatingSystem").asText());
        assertEquals("Default", init.at("/codePages/0").asText());
        assertTrue(init.get("buildVersion").asText().startsWith("9.0.5"));
        assertFalse(init.get("hostName").asText().isEmpty());
        assertEquals(0, init.at("/healthCheckAlerts/lineTotal").asInt());
        assertEquals(3600, init.at("/healthSettings/frequency").asInt());
    }

    @Test
    public void deploysAClientWithTheDependenciesItNeeds() throws Exception {
        addInstance("shop");
        StompSession session = connect();
        BlockingQueue<JsonNode> checks = subscribe(session, "/topic/deploymentcheck");
        BlockingQueue<JsonNode> deployments = subscribe(session, "/topic/deployments");

        sendJson(session, "/app/zbd/deploy", message("shop", "Client", false));
        JsonNode check = await(checks, m -> "shop-default".equals(m.get("configuration").asText()));
        assertEquals("[\"Application\",\"VirtualMachine\"]", check.get("dependencies").toString());
        assertFalse(Files.exists(home.resolve("ClientServices/wars/shop-default.war")));

        JsonNode deployed = deploy(session, deployments, "shop", "Client", "Application VirtualMachine Client", "Application", "VirtualMachine");
        assertEquals(9000, deployed.at("/shop/0/metaData/gatewayListenPort").asInt());
        JsonNode client = warConfig(home.resolve("ClientServices/wars/shop-default.war"));
        assertEquals("proiv", client.at("/proiv/clientConnector/interactiveConnections/0/username").asText());
        assertEquals(".gif", client.at("/proiv/clientConnector/openClient/services/0/rendition/liteClient/defaultImageExtension").asText());
        JsonNode application = warConfig(home.resolve("ApplicationServices/wars/shop-default.war"));
        assertEquals("getVersion", application.at("/proiv/applicationConnector/webServices/soapServices/0/functions/0/name").asText());
        assertTrue(new String(Files.readAllBytes(home.resolve("ClientServices/webapps/shop-default.xml")), StandardCharsets.UTF_8)
                .contains("<Set name=\"war\">" + home.resolve("ClientServices/wars/shop-default.war") + "</Set>"));
        String properties = new String(Files.readAllBytes(home.resolve("virtual_machine/config/shop-default.properties")), StandardCharsets.UTF_8);
        assertTrue(properties.contains("proiv.lexicon.general.logLevel=INFO"));
        assertTrue(properties.contains("proiv.virtualMachine.database.logical[0].name=PROIV"));
        JsonNode zbd = mapper.readTree(Files.readAllBytes(java.nio.file.Paths.get("target/test-classes/zbd.json")));
        assertEquals("Application VirtualMachine Client", containers(zbd.get("deployments"), "shop"));
    }

    @Test
    public void anApplicationOnAGatewayPortInUseIsReportedAsAClash() throws Exception {
        addInstance("portone");
        addInstance("porttwo");
        StompSession session = connect();
        BlockingQueue<JsonNode> checks = subscribe(session, "/topic/deploymentcheck");
        deploy(session, subscribe(session, "/topic/deployments"), "portone", "Application", "VirtualMachine Application", "VirtualMachine");

        sendJson(session, "/app/zbd/deploy", message("porttwo", "Application", false));
        JsonNode check = await(checks, m -> "porttwo-default".equals(m.get("configuration").asText()));
        assertTrue(check.get("portClashes").toString().contains("Gateway Listen Port matches value in portone-default : 9000"));
        assertFalse(Files.exists(home.resolve("ApplicationServices/wars/porttwo-default.war")));
    }

    @Test
    public void analyticsLicensingAndSystemDeployAndUndeploy() throws Exception {
        addInstance("services");
        StompSession session = connect();
        BlockingQueue<JsonNode> deployments = subscribe(session, "/topic/deployments");
        String[][] containerFiles = {{"Analytics", "AnalyticServices/webapps/services-default.xml"},
                {"Licensing", "LicenceServices/webapps/licenceServer.xml"}, {"System", "SystemServices/webapps/Lexicon.xml"}};
        for (String[] containerFile : containerFiles) {
            sendJson(session, "/app/zbd/deploy", message("services", containerFile[0], false));
            await(deployments, d -> containers(d, "services").equals(containerFile[0]));
            assertTrue(containerFile[1], Files.exists(home.resolve(containerFile[1])));
            sendJson(session, "/app/zbd/undeploy", message("services", containerFile[0], false));
            await(deployments, d -> containers(d, "services").isEmpty());
            assertFalse(containerFile[1], Files.exists(home.resolve(containerFile[1])));
        }
        assertEquals(8494, mapper.readTree(home.resolve("LicenceServices/wars/licenceServer/WEB-INF/resources/config.json").toFile())
                .at("/proiv/licenceServer/server/port").asInt());
        assertEquals("INFO", warConfig(home.resolve("SystemServices/wars/Lexicon.war")).at("/proiv/lexicon/general/logLevel").asText());
    }

    @Test
    public void aConfigurationNameWithMarkupStaysTextInTheContextFile() throws Exception {
        addInstance("R&D");
        StompSession session = connect();
        deploy(session, subscribe(session, "/topic/deployments"), "R&D", "Analytics", "Analytics");
        Document context = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(home.resolve("AnalyticServices/webapps/R&D-default.xml").toFile());
        assertEquals("/R&D-default", context.getElementsByTagName("Set").item(0).getTextContent());
        assertEquals(home.resolve("AnalyticServices/wars/R&D-default.war").toString(), context.getElementsByTagName("Set").item(1).getTextContent());
    }

    @Test
    public void undeployingTheVirtualMachineAsksForItsDependentsFirst() throws Exception {
        addInstance("remover");
        StompSession session = connect();
        BlockingQueue<JsonNode> checks = subscribe(session, "/topic/deploymentcheck");
        BlockingQueue<JsonNode> deployments = subscribe(session, "/topic/deployments");
        deploy(session, deployments, "remover", "Application", "VirtualMachine Application", "VirtualMachine");

        sendJson(session, "/app/zbd/undeploy", message("remover", "VirtualMachine", false));
        assertEquals("[\"Application\"]", await(checks, m -> "remover-default".equals(m.get("configuration").asText())).get("dependencies").toString());
        assertTrue(Files.exists(home.resolve("virtual_machine/config/remover-default.properties")));

        sendJson(session, "/app/zbd/undeploy", message("remover", "VirtualMachine", true, "Application"));
        await(deployments, d -> containers(d, "remover").isEmpty());
        assertFalse(Files.exists(home.resolve("virtual_machine/config/remover-default.properties")));
        assertFalse(Files.exists(home.resolve("ApplicationServices/wars/remover-default.war")));
        assertFalse(Files.exists(home.resolve("ApplicationServices/webapps/remover-default.xml")));
    }

    @Test
    public void aConfigChangeMarksTheDeploymentDirtyUntilRedeployed() throws Exception {
        addInstance("changer");
        StompSession session = connect();
        BlockingQueue<JsonNode> deployments = subscribe(session, "/topic/deployments");
        deploy(session, deployments, "changer", "VirtualMachine", "VirtualMachine");

        ObjectNode form = form("changer", "default", "lexicon");
        ((ObjectNode) form.at("/proiv/lexicon/general")).put("logLevel", "WARN");
        save("changer", "default", "lexicon", false, form);
        await(deployments, d -> d.at("/changer/0/dirty").asBoolean());

        sendJson(session, "/app/zbd/redeploy", message("changer", "VirtualMachine", false));
        await(deployments, d -> containers(d, "changer").equals("VirtualMachine") && !d.at("/changer/0/dirty").asBoolean());
        assertTrue(new String(Files.readAllBytes(home.resolve("virtual_machine/config/changer-default.properties")), StandardCharsets.UTF_8)
                .contains("proiv.lexicon.general.logLevel=WARN"));
    }
}
