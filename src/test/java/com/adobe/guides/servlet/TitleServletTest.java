/*
 * Tests the title endpoint on a host started once for the whole class and stopped after it. The
 * test writes a library topic, a root map that defines the key "lib", a topic whose title pulls a
 * phrase through a key reference, and a topic rewritten after its first version exists. One
 * request then asks for three titles: a key-resolved one, a named version and a missing path. A
 * second request with a cut-off body checks the error reply.
 */
package com.adobe.guides.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.DamFiles;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Titles through the host: a dynamic title with its keys from the root map, a named version, a path
 * that does not exist, and a body that is not JSON.
 */
class TitleServletTest {

    /**
     * The XML declaration and DITA topic DOCTYPE, prepended to each topic body written below.
     */
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n";
    /**
     * The folder that holds every file this test writes.
     */
    static final String F = "/content/dam/titles";

    static DamFiles files;

    @BeforeAll
    static void start() throws Exception {
        files = new DamFiles(false);
    }

    @AfterAll
    static void stop() {
        files.host.stop();
    }

    /**
     * Posts the body as JSON to the title endpoint on whatever port the host reports, and returns
     * the reply as text.
     */
    private HttpResponse<String> post(String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + files.host.port() + "/bin/guides/title"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Opens a fresh resolver for each check and closes it at the end, then looks for a child of
     * this name in the path's version history.
     */
    private boolean hasVersion(String path, String name) throws Exception {
        try (ResourceResolver resolver = files.host.newResolver()) {
            return resolver.adaptTo(Session.class).getWorkspace().getVersionManager().getVersionHistory(path).hasNode(name);
        }
    }

    @Test
    void titlesOfTopics() throws Exception {
        files.put(F + "/lib.dita", HEAD + "<topic id=\"lib\"><title>Library</title><body><p><ph id=\"name\">Widget</ph></p></body></topic>");
        files.put(F + "/root.ditamap", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n"
                + "<map><title>Root</title><keydef keys=\"lib\" href=\"lib.dita\"/><topicref href=\"dyn.dita\"/></map>");
        files.put(F + "/dyn.dita", HEAD + "<topic id=\"d\"><title>About <ph conkeyref=\"lib/name\"/></title></topic>");
        files.put(F + "/t.dita", HEAD + "<topic id=\"t\"><title>First title</title></topic>");
        files.processed(F + "/dyn.dita");
        String before = files.processed(F + "/t.dita").get("fmPostProcessedAt").getAsString();
        // Polls at most 300 times, 100 ms apart, which is about 30 seconds, until version "1.0" of
        // the first title exists.
        for (int i = 0; i < 300 && !hasVersion(F + "/t.dita", "1.0"); i++) {
            Thread.sleep(100);
        }
        files.put(F + "/t.dita", HEAD + "<topic id=\"t\"><title>Second title</title></topic>");
        // Takes the processing time read before the rewrite.
        files.processed(F + "/t.dita", before);

        HttpResponse<String> response = post("{\"rootMapPath\":\"" + F + "/root.ditamap\",\"topics\":[{\"path\":\"" + F + "/dyn.dita\"},"
                + "{\"path\":\"" + F + "/t.dita\",\"version\":\"1.0\"},{\"path\":\"" + F + "/none.dita\"}]}");
        assertEquals(200, response.statusCode());
        JsonObject titles = JsonParser.parseString(response.body()).getAsJsonObject();
        // The conkeyref "lib/name" goes through the root map's keydef to lib.dita and the phrase
        // with id "name", "Widget", so the title is "About Widget".
        assertEquals("About Widget", titles.getAsJsonObject(F + "/dyn.dita").get("title").getAsString());
        // The current file says "Second title", but version "1.0" still holds the first one.
        assertEquals("First title", titles.getAsJsonObject(F + "/t.dita").get("title").getAsString());
        // Compared as exact JSON text, so the field order matters; the title falls back to the
        // file name.
        assertEquals("{\"title\":\"none.dita\",\"invalidPath\":true}", titles.get(F + "/none.dita").toString());

        // The body stops after "topics":, so it is not valid JSON.
        HttpResponse<String> invalid = post("{\"topics\":");
        assertEquals(400, invalid.statusCode());
        assertTrue(invalid.body().contains("TECHNICAL_ERROR"));
    }
}
