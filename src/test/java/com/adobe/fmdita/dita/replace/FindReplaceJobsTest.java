/*
 * Uploads maps and topics over HTTP to an embedded host in UUID mode once for the whole class and
 * waits until post-processing has finished. The tests then drive the find, replace and query
 * tokenizer servlets through form POSTs and check the JSON answers, the stored files and the
 * search fields. The find folder holds a map with a submap, a topic outside the map and a topic
 * reached only through an xref. The replace folder holds oak/Oak variants and a subfolder that is
 * later ignored. Only the replace folder is written to, so the find assertions do not depend on
 * test order.
 */
package com.adobe.fmdita.dita.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.DamFiles;
import com.adobe.fmdita.uuid.concrete.CORSave;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionIterator;

import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Find, replace and tokenize through the host in UUID mode, on files uploaded over HTTP.
 */
class FindReplaceJobsTest {

    /**
     * Root of the files searched by the find tests; nothing here is modified.
     */
    private static final String F = "/content/dam/find";
    /**
     * Root of the files that the replace tests change.
     */
    private static final String R = "/content/dam/replace";
    private static DamFiles files;

    /**
     * The title is "Topic " plus the id, which shows up lowercased as "topic a" in the stored
     * search title.
     */
    private static String topic(String id, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n"
                + "<topic id=\"" + id + "\"><title>Topic " + id + "</title><body>" + body + "</body></topic>";
    }

    private static String map(String refs) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n<map><title>Map</title>" + refs + "</map>";
    }

    @BeforeAll
    static void upload() throws Exception {
        // The first argument turns on UUID mode, and the pair that follows sets the
        // PostProcessObservation version.creation setting to "false".
        files = new DamFiles(true, "com.adobe.fmdita.postprocess.PostProcessObservation/version.creation", "false");
        files.put(F + "/map.ditamap", map("<topicref href=\"a.dita\"/><mapref href=\"sub.ditamap\"/>"));
        files.put(F + "/sub.ditamap", map("<topicref href=\"b.dita\"/>"));
        // a.dita carries audience="expert", which feeds the search conditions, and an xref to
        // d.dita, which makes d reachable from the map only through a topic link.
        files.put(F + "/a.dita", topic("a", "<p audience=\"expert\">Red Roses grow. <xref href=\"d.dita\"/></p>"));
        files.put(F + "/b.dita", topic("b", "<p>Tulips and roses.</p>"));
        // c.dita sits outside both maps and is the only file whose text has the bare word "rose",
        // which is what the exact search singles out.
        files.put(F + "/other/c.dita", topic("c", "<p>A rose is a rose.</p>"));
        files.put(F + "/d.dita", topic("d", "<p>Roses linked from a topic.</p>"));
        files.put(R + "/e.dita", topic("e", "<p>Oak trees and oaks.</p>"));
        // "oak" and "Oak" in the same paragraph show whether a replace matches regardless of case.
        files.put(R + "/f.dita", topic("f", "<p>An oak, an Oak.</p>"));
        files.put(R + "/skip/g.dita", topic("g", "<p>oak</p>"));
        // Each file is polled at most 100 times at 100 ms, about 10 s, until the fourth
        // pipe-separated part of fmPostProcessedAt equals CREATE_COMPLETE; a timeout is not
        // reported here and only shows up as later assertion failures.
        for (String file : new String[] {F + "/map.ditamap", F + "/sub.ditamap", F + "/a.dita", F + "/b.dita", F + "/other/c.dita",
                F + "/d.dita", R + "/e.dita", R + "/f.dita", R + "/skip/g.dita"}) {
            // Until creation is complete, its last steps still write to the file.
            for (int i = 0; i < 100 && !files.processed(file).get("fmPostProcessedAt").getAsString().split("\\|")[3]
                    .equals(CORSave.CREATE_COMPLETE); i++) {
                Thread.sleep(100);
            }
        }
        // The parent-map index is written after the file's post-processing.
        for (int i = 0; i < 100 && !files.processed(F + "/d.dita").has("guidesParentMaps"); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stop() {
        files.host.stop();
    }

    /**
     * Parameters alternate name, value, name, value; the i + 1 < length bound drops a trailing
     * name without a value. Only the values are URL-encoded.
     */
    private static HttpResponse<String> post(String servlet, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + files.host.port() + servlet))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Fails with the response body as its message unless the servlet answers 200, then parses the
     * body as a JSON object.
     */
    private static JsonObject find(String... params) throws Exception {
        HttpResponse<String> response = post("/bin/fmdita/find", params);
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Sorting makes the comparisons independent of the order in which the servlet returns hits.
     */
    private static List<String> paths(JsonObject found) {
        List<String> paths = new ArrayList<>();
        for (com.google.gson.JsonElement hit : found.getAsJsonArray("hits")) {
            paths.add(hit.getAsJsonObject().get("path").getAsString());
        }
        paths.sort(null);
        return paths;
    }

    @Test
    void findsInFolderAndMap() throws Exception {
        // A case-insensitive search over the folder and its subfolder matches "Roses", "roses" and
        // "rose" in four topics; the maps have no match.
        JsonObject all = find("path", F, "text", "rose");
        assertEquals(List.of(F + "/a.dita", F + "/b.dita", F + "/d.dita", F + "/other/c.dita"), paths(all));
        assertEquals(4, all.get("totalCount").getAsInt());
        // Matched text in an excerpt is wrapped in <strong>.
        JsonObject hit = all.getAsJsonArray("hits").get(0).getAsJsonObject();
        assertTrue(hit.get("excerpt").getAsString().contains("<strong>"), hit.toString());

        assertEquals(List.of(F + "/other/c.dita"), paths(find("path", F, "text", "rose", "exact", "true")));
        // With 4 hits and offset 3, one hit remains, and nextOffset is 3 + 1 = 4.
        JsonObject page = find("path", F, "text", "rose", "offset", "3");
        assertEquals(1, page.getAsJsonArray("hits").size());
        assertEquals(4, page.get("nextOffset").getAsInt());

        // Type "map" searches the files the map reaches: b through the submap and d through a's
        // xref, but not c. The type value is matched regardless of case.
        assertEquals(List.of(F + "/a.dita", F + "/b.dita", F + "/d.dita"),
                paths(find("path", F + "/map.ditamap", "text", "rose", "type", "map")));
        // With direct=true, d drops out because it is reached only through a topic link, while b
        // stays because the submap references it.
        assertEquals(List.of(F + "/a.dita", F + "/b.dita"),
                paths(find("path", F + "/map.ditamap", "text", "rose", "type", "MAP", "direct", "true")));
    }

    @Test
    void replacesInOneFileAndInAllFound() throws Exception {
        // A single-file replace with hitCount 2 turns both "oak" and "Oak" into "elm";
        // countReplaced counts files, so it is 1.
        JsonObject one = JsonParser.parseString(post("/bin/fmdita/replace", "path", R + "/f.dita", "hitCount", "2",
                "findtext", "oak", "replacetext", "elm", "createversion", "true", "verioncomments", "Oak to elm").body()).getAsJsonObject();
        assertEquals(1, one.get("countReplaced").getAsInt());
        assertTrue(files.get(R + "/f.dita").contains("<p>An elm, an elm.</p>"));
        // The file's modification ran on the written file: its search fields follow the new text.
        assertTrue(files.processed(R + "/f.dita").get("fmditaSearchText").getAsString().contains("an elm an elm"));
        // Walks every version of f.dita and looks for one whose frozen jcr:content carries the
        // given comment.
        try (ResourceResolver resolver = files.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            boolean commented = false;
            for (VersionIterator it = session.getWorkspace().getVersionManager().getVersionHistory(R + "/f.dita").getAllVersions(); it.hasNext(); ) {
                Version version = it.nextVersion();
                commented |= version.getFrozenNode().hasProperty("jcr:content/versionComment")
                        && "Oak to elm".equals(version.getFrozenNode().getProperty("jcr:content/versionComment").getString());
            }
            assertTrue(commented);
        }

        // Replace-all over the folder with exact matching changes "Oak" but not "oaks" in e.dita;
        // f.dita has no oak left, and g.dita is skipped through ignoredpaths, so one file is
        // counted.
        JsonObject all = JsonParser.parseString(post("/bin/fmdita/replace", "path", R, "hitCount", "-1", "findtext", "oak",
                "replacetext", "ash", "createversion", "false", "verioncomments", "", "exact", "true", "batch", "1", "wait", "10",
                "ignoredpaths", R + "/skip").body()).getAsJsonObject();
        assertEquals(1, all.get("countReplaced").getAsInt());
        assertEquals(0, all.getAsJsonObject("errors").size());
        assertTrue(files.get(R + "/e.dita").contains("<p>ash trees and oaks.</p>"));
        assertTrue(files.get(R + "/skip/g.dita").contains("<p>oak</p>"));
        // Replace-all writes a per-user log under /var/dxml/temp/replaceall, here for the admin
        // user.
        assertTrue(files.get("/var/dxml/temp/replaceall/admin/logs.txt").contains(R + "/e.dita: 1 replaced"));
    }

    @Test
    void tokenizesAndSerializesForSearch() throws Exception {
        // Tokenizing lowercases the text, strips punctuation and splits at the hyphen, so "Red
        // ROSES, the Rose-bush!" becomes "red roses the rose bush". The answer is URL-encoded
        // JSON.
        HttpResponse<String> response = post("/bin/fmdita/querytokenizer", "operation", "tokenize",
                "values", "{\"q\":\"Red ROSES, the Rose-bush!\"}");
        assertEquals(200, response.statusCode());
        JsonObject values = JsonParser.parseString(URLDecoder.decode(response.body(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("values");
        assertEquals("red roses the rose bush", values.get("q").getAsString());

        // Post-processing stores a lowercased title and the audience condition "expert" taken from
        // a.dita's paragraph.
        JsonObject a = files.processed(F + "/a.dita");
        assertEquals("topic a", a.get("fmditaSearchTitle").getAsString());
        assertEquals("expert", a.get("fmditaSearchConditions").getAsString());
        assertEquals("map", files.processed(F + "/map.ditamap").get("fmditaSearchTitle").getAsString());
    }

    @Test
    void answersBadRequestsWithTheErrorBody() throws Exception {
        // A find of type "folder" is rejected with 400 and a JSON body whose code is
        // TECHNICAL_ERROR.
        HttpResponse<String> find = post("/bin/fmdita/find", "path", F, "text", "rose", "type", "folder");
        assertEquals(400, find.statusCode());
        assertEquals("TECHNICAL_ERROR", JsonParser.parseString(find.body()).getAsJsonObject().get("code").getAsString());
        // This replace call carries no hitCount and is answered with 400; the check after it shows
        // that e.dita was left unchanged.
        HttpResponse<String> replace = post("/bin/fmdita/replace", "path", R + "/e.dita", "findtext", "oak", "replacetext", "x",
                "createversion", "false", "verioncomments", "");
        assertEquals(400, replace.statusCode());
        assertTrue(replace.body().contains("Error in replace all"));
        assertFalse(files.get(R + "/e.dita").contains(">x"));
        // "split" is not an accepted operation, so the tokenizer answers 400.
        HttpResponse<String> tokenize = post("/bin/fmdita/querytokenizer", "operation", "split", "values", "{}");
        assertEquals(400, tokenize.statusCode());
        assertTrue(tokenize.body().contains("TECHNICAL_ERROR"));
    }
}
