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

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
            topic.setConrefResolver(new ConrefResolver(session));
            assertEquals(DocumentType.TOPIC, topic.getDocumentType());
            assertEquals("Second topic", topic.getTitle());
            assertEquals("[t2.dita#t2/t2title, t2.dita#t2, t2.dita#t2/shared, img.png]", topic.getReferences().stream()
                    .map(Reference::getValue).collect(Collectors.toList()).toString());
            assertEquals(4, topic.getOutRefs().size());
            assertTrue(IOUtils.toString(topic.serialize(), "UTF-8").contains("<xref href=\"t2.dita#t2\"/>"));

            MapDocument map = new MapDocument(session.getNode("/content/dam/model/map.ditamap"));
            assertEquals("Main map", map.getTitle());
            Map<String, String> keys = new SimpleKeySpaceAdapter().adapt(map.getKeySpace());
            assertEquals("/content/dam/model/topics/t1.dita", keys.get("first"));
            assertEquals("/content/dam/model/topics/t2.dita", keys.get("second"));
            assertEquals("/content/dam/model/topics/img.png", keys.get("logo"));

            List<MapTOCEntry> toc = new TOCAbsolutizeAdapter("/content/dam/model/map.ditamap").adapt(map.getTOC());
            toc = new TOCFlattenAdapterDFS().adapt(new TOCExpandAdapter(session).adapt(toc));
            assertEquals("[/content/dam/model/topics/t1.dita, /content/dam/model/topics/t2.dita]",
                    toc.stream().map(MapTOCEntry::getHref).collect(Collectors.toList()).toString());

            // A key that the root map and its submap both define takes the root map's definition.
            String f = "/content/dam/keys";
            files.put(f + "/map.ditamap", DamFiles.MAP.replace("topics/img.png", "topics/t2.dita"));
            files.put(f + "/sub.ditamap", DamFiles.SUB_MAP.replace("keys=\"second\"", "keys=\"logo\"").replace("t2.dita", "t1.dita"));
            files.put(f + "/topics/t1.dita", DamFiles.T1);
            files.put(f + "/topics/t2.dita", DamFiles.T2);
            files.put(f + "/topics/dyn.dita", DamFiles.T2.replace("<title id=\"t2title\">Second topic</title>", "<title conkeyref=\"logo/t2title\"/>"));
            session.refresh(false);
            assertEquals(f + "/topics/t2.dita", new SimpleKeySpaceAdapter().adapt(new MapDocument(session.getNode(f + "/map.ditamap")).getKeySpace()).get("logo"));
            assertEquals("Second topic", new DynamicTitleResolver(f + "/map.ditamap").getTitle(f + "/topics/dyn.dita", session));
        }
    }
}
