/*
 * Calls the UUID upgrade servlet over files that were post-processed with UUID mode off. Setup
 * fills two separate roots, so each test works on its own copy. processLevel 0 only assigns UUIDs
 * and must be repeatable. A call without a level also rewrites links into UUID form, keeps
 * recorded references as paths and makes a version's links resolvable. A missing root must give a
 * plain-text error with status 400.
 */
package com.adobe.fmdita.uuid.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.dxml.common.dto.error.DxmlApiErrorText;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.DamFiles;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The UUID upgrade through the host: files uploaded and post-processed while UUID mode was off,
 * then UUID mode turned on and /bin/dxml/uuid_upgrade called.
 */
class UuidUpgradeTest {

    /**
     * Shared by every test and set once in uploadInPathMode.
     */
    static DamFiles files;

    @BeforeAll
    static void uploadInPathMode() throws Exception {
        // The bundle started in UUID mode, as after the switch; the files are made while it is off.
        files = new DamFiles(true);
        files.uuidMode(false);
        files.uploadSamples("/content/dam/level0");
        files.uploadSamples("/content/dam/level1");
        // Post-processing takes the files in turn: once the last one has its version, all are done.
        files.put("/content/dam/last/t2.dita", DamFiles.T2);
        try (ResourceResolver resolver = files.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            // Waits up to 30 s (300 polls of 100 ms) for the marker file to exist and have version
            // 1.0. The existence check comes first because getVersionHistory throws on a missing
            // path.
            for (int i = 0; i < 300 && !(session.nodeExists("/content/dam/last/t2.dita")
                    && session.getWorkspace().getVersionManager().getVersionHistory("/content/dam/last/t2.dita").hasNode("1.0")); i++) {
                Thread.sleep(100);
                session.refresh(false);
            }
        }
        // UUID mode goes back on only after processing has settled, so the upgrade starts from
        // files made in path mode.
        files.uuidMode(true);
    }

    @AfterAll
    static void stop() {
        files.host.stop();
    }

    /**
     * Sends a GET to the upgrade servlet on the host's port and returns the body as a string. The
     * query is used as given, so callers must pass it already encoded.
     */
    private static HttpResponse<String> upgrade(String query) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + files.host.port() + "/bin/dxml/uuid_upgrade?" + query)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Reads fmUuid from the file's jcr:content through its JSON view.
     */
    private static String uuid(String path) throws Exception {
        return files.json(path).getAsJsonObject("jcr:content").get("fmUuid").getAsString();
    }

    @Test
    void levelZeroGivesEachDitaFileItsUuidOnce() throws Exception {
        String f = "/content/dam/level0";
        // At level 0 each DITA file gets a GUID- UUID, and the response body lists a UUID <id>:
        // <path> line for it.
        HttpResponse<String> first = upgrade("root=" + f + "&processLevel=0");
        assertEquals(200, first.statusCode());
        String[] dita = {"/map.ditamap", "/sub.ditamap", "/topics/t1.dita", "/topics/t2.dita"};
        JsonObject[] contents = new JsonObject[dita.length];
        for (int i = 0; i < dita.length; i++) {
            contents[i] = files.json(f + dita[i]).getAsJsonObject("jcr:content");
            assertTrue(contents[i].get("fmUuid").getAsString().startsWith("GUID-"));
            assertTrue(first.body().contains("UUID " + contents[i].get("fmUuid").getAsString() + ": " + f + dita[i]));
        }
        // Links stay as paths at this level.
        assertTrue(files.get(f + "/topics/t1.dita").contains("href=\"t2.dita#t2\""));

        // A second run must change nothing: each jcr:content JSON equals the one read after the
        // first run.
        assertEquals(200, upgrade("root=" + f + "&processLevel=0").statusCode());
        for (int i = 0; i < dita.length; i++) {
            assertEquals(contents[i], files.json(f + dita[i]).getAsJsonObject("jcr:content"));
        }
    }

    @Test
    void levelOneStoresUuidLinksThatResolveAndTheVersionsLinks() throws Exception {
        String f = "/content/dam/level1";
        // No processLevel is given here, and at this level hrefs are stored as the target's UUID
        // plus its extension, images included.
        HttpResponse<String> response = upgrade("root=" + f);
        assertEquals(200, response.statusCode());
        assertTrue(response.body().endsWith("UUID upgrade done\n"), response.body());
        String t2 = uuid(f + "/topics/t2.dita");
        String t1Content = files.get(f + "/topics/t1.dita");
        assertTrue(t1Content.contains("href=\"" + t2 + ".dita#t2\""), t1Content);
        assertTrue(t1Content.contains("href=\"" + uuid(f + "/topics/img.png") + ".png\""), t1Content);
        assertTrue(files.get(f + "/map.ditamap").contains("href=\"" + uuid(f + "/sub.ditamap") + ".ditamap\""));

        try (ResourceResolver resolver = files.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            // Recorded references still use paths, in both directions.
            assertTrue(Arrays.stream(ReferenceManagement.getRefs(f + "/topics/t1.dita", session).outrefs)
                    .anyMatch(r -> (f + "/topics/t2.dita#t2").equals(r.href)));
            assertTrue(Arrays.stream(ReferenceManagement.getRefs(f + "/topics/t2.dita", session).inrefs)
                    .anyMatch(r -> (f + "/topics/t1.dita#t2").equals(r.href)));
            // Baselines take the links of a version from the links recorded for the file's UUID.
            Node t1 = session.getNode(f + "/topics/t1.dita");
            List<String> linked = new ArrayList<>();
            // getReferences returns the nodes linked from version 1.0 of t1.
            for (Node node : PostProcessVersion.getReferences(session.getWorkspace().getVersionManager()
                    .getVersionHistory(t1.getPath()).getVersion("1.0"), t1)) {
                linked.add(node.getPath());
            }
            assertTrue(linked.contains(f + "/topics/t2.dita"), linked.toString());
        }
    }

    @Test
    void missingRootGivesThePlainTextError() throws Exception {
        HttpResponse<String> response = upgrade("root=/content/dam/none&processLevel=0");
        assertEquals(400, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        // The body must equal the error text object's string form exactly.
        assertEquals(new DxmlApiErrorText(DxmlErrorCodes.TECHNICAL_ERROR, "Unable to execute doGet in UuidUpgrade").toString(),
                response.body());
    }
}
