/*
 * Posts a public id, a system id and a file path as a form to /bin/xsd2json and reads back a
 * gzip-compressed JSON array of element descriptions, picking one element out by name. The DTD
 * answer gives an attribute default under defaultValue; the XSD answer gives it under val, along
 * with a type number and a namespace. A path with no stored file gives status 400 with an error
 * code in a plain body. A second test skips HTTP and calls the xsd2json SchemaUtil service
 * directly on a temporary schema.
 */
package com.adobe.fmdita.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.DamFiles;
import com.adobe.fmdita.profiles.ProfileService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Schema to JSON through the host: the DTD and the XSD that the catalog resolves for a file, a
 * file that does not exist, and an XSD whose local element has its own type.
 */
class SchemaServletTest {

    /**
     * Shared by both tests; its host is stopped once after the class.
     */
    static DamFiles files;

    @BeforeAll
    static void start() throws Exception {
        files = new DamFiles(false);
    }

    @AfterAll
    static void stop() {
        files.host.stop();
    }

    private HttpResponse<byte[]> post(String publicId, String systemId, String file) throws Exception {
        // Each value is URL-encoded so that slashes, colons and spaces in ids and paths survive
        // the form body.
        String form = "publicId=" + URLEncoder.encode(publicId, "UTF-8") + "&systemId=" + URLEncoder.encode(systemId, "UTF-8")
                + "&file=" + URLEncoder.encode(file, "UTF-8");
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + files.host.port() + "/bin/xsd2json"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    private static JsonObject element(HttpResponse<byte[]> response, String name) throws Exception {
        assertEquals(200, response.statusCode());
        // A successful answer must be gzip-compressed, and the body is decompressed here because
        // the JDK HTTP client leaves it compressed.
        assertEquals("gzip", response.headers().firstValue("Content-Encoding").orElse(null));
        String json = new String(IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(response.body()))), StandardCharsets.UTF_8);
        // Returns the first entry whose name matches; if none does, the error carries the whole
        // JSON to show what came back.
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            if (name.equals(element.getAsJsonObject().get("name").getAsString())) {
                return element.getAsJsonObject();
            }
        }
        throw new AssertionError(name + " not in " + json);
    }

    @Test
    void schemaOfAFileAsJson() throws Exception {
        files.put("/content/dam/schema/t.dita", DamFiles.T2);

        JsonObject dtdTitle = element(post("-//OASIS//DTD DITA Topic//EN", "topic.dtd", "/content/dam/schema/t.dita"), "title");
        // The class attribute is expected first in the element's attribute list.
        JsonObject dtdClass = dtdTitle.getAsJsonArray("attributes").get(0).getAsJsonObject();
        assertEquals("class", dtdClass.get("name").getAsString());
        assertEquals("- topic/title ", dtdClass.get("defaultValue").getAsString());

        // An empty public id with the XSD URN as system id asks for the XSD form of the same topic
        // schema.
        JsonObject xsdTitle = element(post("", "urn:oasis:names:tc:dita:xsd:topic.xsd", "/content/dam/schema/t.dita"), "title");
        assertEquals(1, xsdTitle.get("type").getAsInt());
        assertEquals("", xsdTitle.get("namespace").getAsString());
        assertEquals("- topic/title ", xsdTitle.getAsJsonArray("attributes").get(0).getAsJsonObject().get("val").getAsString());

        HttpResponse<byte[]> missing = post("-//OASIS//DTD DITA Topic//EN", "topic.dtd", "/content/dam/schema/none.dita");
        // The body of a failed request is read as plain text, without gunzipping.
        assertEquals(400, missing.statusCode());
        assertTrue(new String(missing.body(), StandardCharsets.UTF_8).contains("TECHNICAL_ERROR"));
    }

    @Test
    void xsdWithALocalElementOfItsOwnType() throws Exception {
        Path xsd = Files.createTempFile("list", ".xsd");
        // listType is the type of its own item child, so the type refers to itself.
        Files.write(xsd, ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:complexType name=\"listType\"><xs:sequence>"
                + "<xs:element name=\"item\" type=\"listType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>"
                + "</xs:sequence><xs:attribute name=\"id\" type=\"xs:string\"/></xs:complexType>"
                + "<xs:element name=\"list\" type=\"listType\"/></xs:schema>").getBytes(StandardCharsets.UTF_8));
        SchemaUtil xsd2json = files.host.getServices(SchemaUtil.class, "(property.name=xsd2json)")[0];
        JsonArray elements = JsonParser.parseString(xsd2json.getJSON(xsd.toUri().toString(),
                ProfileService.getProfileByPath("/content/dam").schema.getResolver())).getAsJsonArray();
        // Only list is a top-level element; the named complexType is not listed on its own, and
        // item appears as a local element.
        assertEquals(1, elements.size());
        JsonObject item = elements.get(0).getAsJsonObject().getAsJsonArray("localElements").get(0).getAsJsonObject();
        assertEquals("item", item.get("name").getAsString());
        assertEquals("id", item.getAsJsonArray("attributes").get(0).getAsJsonObject().get("name").getAsString());
        // The nested item's type is not expanded a second time, so the self-reference stops after
        // one level.
        assertEquals(0, item.getAsJsonArray("localElements").size());
        Files.delete(xsd);
    }
}
