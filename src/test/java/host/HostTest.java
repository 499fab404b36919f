/*
 * Starts a host on a free port, stores a DITA topic with an HTTP PUT, and reads it back two ways.
 * The ".json" read must show a dam:Asset whose jcr:content/renditions/original is an nt:file. The
 * plain read must return the uploaded text unchanged.
 */
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HostTest {

    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        Properties settings = new Properties();
        // Port "0" lets the system choose a free port, and host.port() then reports the real one.
        settings.setProperty("host.port", "0");
        host = Host.start(settings);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void uploadedFileBecomesAnAssetAndReadsBackAsJson() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        String base = "http://127.0.0.1:" + host.port() + "/content/dam/t/topic.dita";
        String xml = "<topic id=\"t\"><title>T</title></topic>";
        HttpResponse<String> put = client.send(HttpRequest.newBuilder(URI.create(base))
                .PUT(HttpRequest.BodyPublishers.ofString(xml)).build(), HttpResponse.BodyHandlers.ofString());
        // A PUT to a path that does not exist yet must answer 201 Created.
        assertEquals(201, put.statusCode());
        // The same path with a ".json" suffix returns the node tree as JSON, not the file content.
        String json = client.send(HttpRequest.newBuilder(URI.create(base + ".json")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        JsonObject asset = JsonParser.parseString(json).getAsJsonObject();
        assertEquals("dam:Asset", asset.get("jcr:primaryType").getAsString());
        assertEquals("nt:file", asset.getAsJsonObject("jcr:content").getAsJsonObject("renditions")
                .getAsJsonObject("original").get("jcr:primaryType").getAsString());
        assertEquals(xml, client.send(HttpRequest.newBuilder(URI.create(base)).build(),
                HttpResponse.BodyHandlers.ofString()).body());
    }
}
