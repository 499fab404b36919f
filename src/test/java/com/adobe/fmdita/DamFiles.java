package com.adobe.fmdita;

import com.adobe.fmdita.common.Environment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Host;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import org.apache.sling.testing.mock.osgi.MockOsgi;

/**
 * Test helper: a host in path or UUID mode, files uploaded and removed over its HTTP front, and
 * their nodes read back as JSON once post-processed.
 */
public class DamFiles {

    public static final String MAP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n"
            + "<map id=\"m\"><title>Main map</title><topicref href=\"topics/t1.dita\" keys=\"first\"/>"
            + "<mapref href=\"sub.ditamap\"/><keydef keys=\"logo\" href=\"topics/img.png\"/></map>";
    public static final String SUB_MAP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n"
            + "<map id=\"s\"><title>Sub map</title><topicref href=\"topics/t2.dita\" keys=\"second\"/></map>";
    public static final String T1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n"
            + "<topic id=\"t1\"><title conref=\"t2.dita#t2/t2title\"/><body><p id=\"p1\">See <xref href=\"t2.dita#t2\"/>.</p>"
            + "<p conref=\"t2.dita#t2/shared\"/><image href=\"img.png\"/></body></topic>";
    public static final String T2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n"
            + "<topic id=\"t2\"><title id=\"t2title\">Second topic</title><body><p id=\"shared\">Shared</p></body></topic>";

    public final Host host;
    private final boolean uuidMode;
    private final HttpClient client = HttpClient.newHttpClient();

    public DamFiles(boolean uuidMode, String... settings) throws Exception {
        this.uuidMode = uuidMode;
        Properties properties = new Properties();
        properties.setProperty("host.port", "0");
        properties.setProperty("com.adobe.fmdita.common.Environment/uuid.mode", String.valueOf(uuidMode));
        for (int i = 0; i + 1 < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        host = Host.start(properties);
    }

    /** Switches UUID mode as a change of its setting does: the platform activates Environment anew with it. */
    public void uuidMode(boolean on) {
        MockOsgi.activateInjectServices(Environment.class, host.bundleContext(), "uuid.mode", on);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + host.port() + path;
    }

    public int put(String path, String content) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url(path))).PUT(HttpRequest.BodyPublishers.ofString(content)).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    public int delete(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url(path))).DELETE().build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    public String get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url(path))).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The node as JSON, or null when it is not there. */
    public JsonObject json(String path) throws Exception {
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url(path + ".json"))).build(),
                HttpResponse.BodyHandlers.ofString());
        return response.statusCode() == 200 ? JsonParser.parseString(response.body()).getAsJsonObject() : null;
    }

    /** jcr:content of the asset once its post-processing wrote fmPostProcessedAt different from before. */
    public JsonObject processed(String path, String before) throws Exception {
        for (int i = 0; i < 300; i++) {
            JsonObject asset = json(path);
            JsonObject content = asset == null ? null : asset.getAsJsonObject("jcr:content");
            String at = content == null || !content.has("fmPostProcessedAt") ? null : content.get("fmPostProcessedAt").getAsString();
            // In UUID mode the creation chain saves twice; only its last save marks creation complete.
            if (at != null && !at.equals(before) && (!uuidMode || "13".equals(at.split("\\|")[3]))) {
                return content;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(path + " was not post-processed");
    }

    public JsonObject processed(String path) throws Exception {
        return processed(path, null);
    }

    /** Uploads the map, its sub-map, two topics and an image under the folder, and waits for their post-processing. */
    public void uploadSamples(String folder) throws Exception {
        put(folder + "/map.ditamap", MAP);
        put(folder + "/sub.ditamap", SUB_MAP);
        put(folder + "/topics/t1.dita", T1);
        put(folder + "/topics/t2.dita", T2);
        put(folder + "/topics/img.png", "PNG");
        for (String file : new String[] {"/map.ditamap", "/sub.ditamap", "/topics/t1.dita", "/topics/t2.dita"}) {
            processed(folder + file);
        }
    }
}
