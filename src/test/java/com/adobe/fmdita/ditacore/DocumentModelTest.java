/*
 * Builds the DITA document model directly on repository nodes of an embedded host that is not in
 * UUID mode. It checks topic parsing, a map's key space and TOC, key precedence between a root map
 * and a submap, a subject scheme reached twice through nested schemes, and a round trip of a topic
 * stored in ISO-8859-1. A single test runs these sections in order through one session; each
 * section uploads its files over HTTP and refreshes the session before reading them.
 */
package com.adobe.fmdita.ditacore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.DamFiles;
import com.adobe.fmdita.common.ConrefResolver;
import com.adobe.fmdita.ditamaputils.DynamicTitleResolver;
import com.adobe.fmdita.ditacore.adapters.SimpleKeySpaceAdapter;
import com.adobe.fmdita.ditacore.adapters.TOCAbsolutizeAdapter;
import com.adobe.fmdita.ditacore.adapters.TOCExpandAdapter;
import com.adobe.fmdita.ditacore.adapters.TOCFlattenAdapterDFS;
import com.adobe.fmdita.profiles.ProfileCache;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class DocumentModelTest {

    private static DamFiles files;

    @AfterAll
    static void stop() {
        files.host.stop();
    }

    @Test
    void mapWithNestedMapKeysAndTopics() throws Exception {
        files = new DamFiles(false);
        files.uploadSamples("/content/dam/model");
        try (ResourceResolver resolver = files.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);

            DitaDoc topic = new DitaDoc(session.getNode("/content/dam/model/topics/t1.dita"));
            // t1.dita takes its title from t2.dita through a conref, so "Second topic" is read
            // only after the conref resolver is set.
            topic.setConrefResolver(new ConrefResolver(session));
            assertEquals(DocumentType.TOPIC, topic.getDocumentType());
            assertEquals("Second topic", topic.getTitle());
            // References are listed in document order: the title conref, the xref, the
            // shared-content conref and the image, and the out-references match that count of 4.
            assertEquals("[t2.dita#t2/t2title, t2.dita#t2, t2.dita#t2/shared, img.png]", topic.getReferences().stream()
                    .map(Reference::getValue).collect(Collectors.toList()).toString());
            assertEquals(4, topic.getOutRefs().size());
            assertTrue(IOUtils.toString(topic.serialize(), "UTF-8").contains("<xref href=\"t2.dita#t2\"/>"));

            MapDocument map = new MapDocument(session.getNode("/content/dam/model/map.ditamap"));
            assertEquals("Main map", map.getTitle());
            // The adapter turns the key space into a map from key name to absolute path, with
            // submap keys included.
            Map<String, String> keys = new SimpleKeySpaceAdapter().adapt(map.getKeySpace());
            assertEquals("/content/dam/model/topics/t1.dita", keys.get("first"));
            assertEquals("/content/dam/model/topics/t2.dita", keys.get("second"));
            assertEquals("/content/dam/model/topics/img.png", keys.get("logo"));
            // The key definition targets join the conref targets on each call, not the stored list.
            ReferenceList targets = new ReferenceList();
            map.getReferences();
            targets.populateKeyDefTargets(map.getKeyDefTargets());
            // This first result is discarded; the next call still holds one entry, so repeated
            // calls do not pile up key definition targets.
            targets.getConrefTargets();
            assertEquals("[topics/img.png]", targets.getConrefTargets().toString());

            // Hrefs are made absolute against the map path, submaps are expanded through the
            // session and the tree is flattened depth-first, so t1 comes before t2.
            List<MapTOCEntry> toc = new TOCAbsolutizeAdapter("/content/dam/model/map.ditamap").adapt(map.getTOC());
            toc = new TOCFlattenAdapterDFS().adapt(new TOCExpandAdapter(session).adapt(toc));
            assertEquals("[/content/dam/model/topics/t1.dita, /content/dam/model/topics/t2.dita]",
                    toc.stream().map(MapTOCEntry::getHref).collect(Collectors.toList()).toString());

            // A key that the root map and its submap both define takes the root map's definition.
            String f = "/content/dam/keys";
            // The root map's "logo" key is pointed at t2.dita, while the submap also defines
            // "logo", but for t1.dita.
            files.put(f + "/map.ditamap", DamFiles.MAP.replace("topics/img.png", "topics/t2.dita"));
            files.put(f + "/sub.ditamap", DamFiles.SUB_MAP.replace("keys=\"second\"", "keys=\"logo\"").replace("t2.dita", "t1.dita"));
            files.put(f + "/topics/t1.dita", DamFiles.T1);
            files.put(f + "/topics/t2.dita", DamFiles.T2);
            // dyn.dita gets its title only through conkeyref "logo/t2title", so its title depends
            // on which definition of "logo" wins.
            files.put(f + "/topics/dyn.dita", DamFiles.T2.replace("<title id=\"t2title\">Second topic</title>", "<title conkeyref=\"logo/t2title\"/>"));
            // Discards the session's cached state so the files just uploaded over HTTP become
            // visible.
            session.refresh(false);
            assertEquals(f + "/topics/t2.dita", new SimpleKeySpaceAdapter().adapt(new MapDocument(session.getNode(f + "/map.ditamap")).getKeySpace()).get("logo"));
            // The conkeyref resolves through the root map's "logo" to t2.dita, giving its title
            // "Second topic".
            assertEquals("Second topic", new DynamicTitleResolver(f + "/map.ditamap").getTitle(f + "/topics/dyn.dita", session));

            // A scheme that two nested schemes both refer to gives its enumerations once.
            String s = "/content/dam/scheme/";
            String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<!DOCTYPE subjectScheme PUBLIC \"-//OASIS//DTD DITA Subject Scheme Map//EN\" \"subjectScheme.dtd\">\n<subjectScheme>";
            // The root scheme defines "platform" and refers to a and b, which both refer to c; c's
            // "audience" must appear only once, after "platform".
            files.put(s + "root.ditamap", head + "<subjectdef keys=\"os\"><subjectdef keys=\"linux\"/></subjectdef><enumerationdef>"
                    + "<attributedef name=\"platform\"/><subjectdef keyref=\"os\"/></enumerationdef><schemeref href=\"a.ditamap\"/><schemeref href=\"b.ditamap\"/></subjectScheme>");
            files.put(s + "a.ditamap", head + "<schemeref href=\"c.ditamap\"/></subjectScheme>");
            files.put(s + "b.ditamap", head + "<schemeref href=\"c.ditamap\"/></subjectScheme>");
            files.put(s + "c.ditamap", head + "<enumerationdef><attributedef name=\"audience\"/></enumerationdef></subjectScheme>");
            session.refresh(false);
            assertEquals("[platform, audience]", new SubjectSchemeDocument(session.getNode(s + "root.ditamap")).getEnumerationDefinitions().stream()
                    .map(EnumerationDef::getAttributeName).collect(Collectors.toList()).toString());

            // A topic stored in ISO-8859-1 serializes to bytes that read back as the same text.
            String latin = "/content/dam/model/latin.dita";
            // The topic is sent as raw bytes with its declaration changed to ISO-8859-1, so é is
            // stored as a single byte.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + files.host.port() + latin)).PUT(HttpRequest.BodyPublishers
                    .ofByteArray(DamFiles.T2.replace("UTF-8", "ISO-8859-1").replace("Second", "Caf\u00e9").getBytes(StandardCharsets.ISO_8859_1))).build(),
                    HttpResponse.BodyHandlers.discarding());
            session.refresh(false);
            Node latinNode = session.getNode(latin);
            // The stored topic is serialized and reparsed with the profile's parser for that node;
            // the title only matches if the serialized bytes agree with their declared encoding.
            DitaDoc reparsed = new DitaDoc(new DitaDoc(latinNode).serialize(), ProfileCache.getInstance().getDomParserFromNode(latinNode));
            assertEquals("Caf\u00e9 topic", reparsed.getTitle());
        }
    }
}
