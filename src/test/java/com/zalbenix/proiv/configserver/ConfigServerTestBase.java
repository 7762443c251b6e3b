/*
 * Gives the integration tests a running server plus helpers for its REST and STOMP sides.
 * prepareFolders fills the static paths once and sets the two system properties that point the
 * server at the scratch folders. Every test class in the JVM therefore shares one folder and sees
 * files that earlier classes wrote. REST helpers go through TestRestTemplate on the random port;
 * STOMP helpers connect, subscribe into a queue and await a matching message.
 */
package com.zalbenix.proiv.configserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * Starts the server once for every test class, as its users start it: on a scratch copy of the
 * shipped config folder, with app.home inside a scratch copy of the stand-in installation home
 * and a fresh copy of the shipped zbd.json ahead of it on the classpath. STOMP clients connect as
 * a browser does, to /websocket.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ConfigServer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ConfigServerTestBase {

    /**
     * Static so that the static prepareFolders can set them and later classes reuse them; tests
     * read and write configHome's files directly.
     */
    protected static Path configHome;
    protected static Path home;
    protected static Path appHome;

    @LocalServerPort
    protected int port;

    @Autowired
    protected TestRestTemplate rest;

    protected final ObjectMapper mapper = new ObjectMapper();

    @BeforeClass
    public static void prepareFolders() throws IOException {
        // JUnit runs this for every subclass. After the first run the paths are set and it returns
        // at once, so the folders and properties never change under a running server.
        if (configHome != null) {
            return;
        }
        Path scratch = Files.createTempDirectory("configserver");
        configHome = Files.createDirectory(scratch.resolve("cfg"));
        // Relative paths resolve against the working directory, so the tests expect to run from
        // the project root.
        FileUtils.copyDirectory(new File("config"), configHome.toFile());
        home = scratch.resolve("home");
        FileUtils.copyDirectory(new File("stubs/home"), home.toFile());
        appHome = home.resolve("configserver");
        // The scheduled health check sleeps for the frequency less 30 s after each run: an hour
        // keeps it from running while the tests run it themselves.
        ObjectNode zbd = (ObjectNode) new ObjectMapper().readTree(new File("src/main/resources/zbd.json"));
        ((ObjectNode) zbd.get("autoHealth")).put("frequency", 3600);
        // Overwritten on each run, so the frequency change never reaches src/main/resources.
        new ObjectMapper().writeValue(new File("target/test-classes/zbd.json"), zbd);
        // The scratch paths reach the server only through these properties, so they are set here,
        // before any test needs the context.
        System.setProperty(ConfigServer.PROIV_CFG_HOME, configHome.toString());
        System.setProperty(ConfigServer.APP_HOME, appHome.toString());
    }

    protected JsonNode getJson(String path) throws IOException {
        return mapper.readTree(rest.getForObject(path, String.class));
    }

    /**
     * Returns the response without checking its status, since TestRestTemplate does not throw on
     * error codes; callers either assert the status or ignore it.
     */
    protected ResponseEntity<String> send(HttpMethod method, String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange(path, method, new HttpEntity<>(json, headers), String.class);
    }

    /**
     * The form data of one application, as a client edits it: its JSON without fieldMeta.
     */
    protected ObjectNode form(String instance, String profile, String application) throws IOException {
        ObjectNode json = (ObjectNode) getJson("/config/" + instance + "/" + profile + "/" + application + "/json");
        json.remove("fieldMeta");
        return json;
    }

    /**
     * The body holds formData and an empty resetFields, so no field is reset. confirmed goes into
     * the last path segment; false lets the server answer with a confirm status instead of
     * removing what a child owns.
     */
    protected ResponseEntity<String> save(String instance, String profile, String application, boolean confirmed, JsonNode formData) {
        ObjectNode body = mapper.createObjectNode();
        body.set("formData", formData);
        body.putArray("resetFields");
        return send(HttpMethod.PUT, "/config/" + instance + "/" + profile + "/" + application + "/" + confirmed, body.toString());
    }

    /**
     * The id goes into the JSON text as is, so callers pass plain names. The response is not
     * checked, so a refused id shows up only in later assertions.
     */
    protected void addInstance(String id) {
        send(HttpMethod.POST, "/config/add", "{\"id\":\"" + id + "\"}");
    }

    protected StompSession connect() throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        // Jackson conversion for frames typed application/json or text/plain, so payloads reach
        // the handlers as JsonNode.
        client.setMessageConverter(new MappingJackson2MessageConverter(MimeTypeUtils.APPLICATION_JSON, MimeTypeUtils.TEXT_PLAIN));
        // Blocks for up to ten seconds for the connection; the empty adapter does nothing on
        // session errors.
        return client.connect("ws://localhost:" + port + "/websocket", new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
    }

    /**
     * Subscribes and waits a moment, since the server handles a session's frames on a pool of
     * threads.
     */
    protected BlockingQueue<JsonNode> subscribe(StompSession session, String destination) throws InterruptedException {
        // Unbounded queue, filled on the client's frame thread and drained by await on the test
        // thread.
        BlockingQueue<JsonNode> messages = new LinkedBlockingQueue<>();
        session.subscribe(destination, new StompFrameHandler() {
            @Override
            public Class<?> getPayloadType(StompHeaders headers) {
                return JsonNode.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                messages.add((JsonNode) payload);
            }
        });
        // The 300 ms pause gives the SUBSCRIBE frame time to be registered before the test sends a
        // message whose broadcast it must catch.
        Thread.sleep(300);
        return messages;
    }

    protected void sendJson(StompSession session, String destination, String json) throws IOException {
        // Parsing first makes the converter send a JSON object rather than a quoted string.
        session.send(destination, mapper.readTree(json));
    }

    /**
     * Returns the first message that matches, failing after ten seconds.
     */
    protected JsonNode await(BlockingQueue<JsonNode> messages, Predicate<JsonNode> matches) throws InterruptedException {
        // One deadline covers the whole wait: each poll waits only for the time left, and messages
        // that do not match are discarded.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            JsonNode message = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (message != null && matches.test(message)) {
                return message;
            }
        }
        throw new AssertionError("No matching message");
    }
}
