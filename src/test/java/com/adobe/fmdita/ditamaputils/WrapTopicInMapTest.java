/*
 * Tests that wrapping a topic that uses key references creates a map in a fresh dummy folder
 * beside the topic. The new map's topicref points back up to the topic, and its key space resolves
 * keys defined in the root map. The test starts its own host and uses a resolver that
 * try-with-resources closes, and it stops the host in finally even when an assertion fails.
 */
package com.adobe.fmdita.ditamaputils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.DamFiles;
import com.adobe.fmdita.ditacore.MapDocument;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.Test;

class WrapTopicInMapTest {

    /** A topic with key references is wrapped in a new map beside it that reaches the root map's keys and the topic. */
    @Test
    void topicWrappedInMapReachesRootKeys() throws Exception {
        DamFiles dam = new DamFiles(false, "com.adobe.fmdita.postprocess.PostProcessObservation/version.creation", "false");
        String root = "/content/dam/pub/root.ditamap";
        String topic = "/content/dam/pub/topics/keyed.dita";
        try (ResourceResolver resolver = dam.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            dam.put(root, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n"
                    + "<map><title>Root</title><keydef keys=\"product\" href=\"topics/product.dita\"/></map>");
            dam.put(topic, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n"
                    + "<topic id=\"t\"><title>T</title><body><p><ph keyref=\"product\"/></p></body></topic>");
            dam.processed(root);
            dam.processed(topic);
            // refresh(false) drops any pending changes and loads what post-processing saved.
            session.refresh(false);

            String map = dam.host.getService(PublishUtils.class).wrapTopicInMap(topic, root, session, resolver);
            session.refresh(false);
            // The folder is "dummy-" followed by hex digits and hyphens, as in a UUID, and the map
            // keeps the topic's base name with the .ditamap extension; the second argument is the
            // failure message.
            assertTrue(map.matches("/content/dam/pub/topics/dummy-[-0-9a-f]+/keyed\\.ditamap"), map);
            String xml = dam.get(map);
            // The href is "../keyed.dita" because the wrapper map sits one folder below the topic.
            assertTrue(xml.contains("<topicref format=\"dita\" href=\"../keyed.dita\""), xml);
            // The root keydef's relative href "topics/product.dita" resolves to the full path,
            // which shows the wrapper map sees the root map's keys.
            assertEquals("/content/dam/pub/topics/product.dita",
                    new MapDocument(session.getNode(map)).getKeySpace().get("product").getHref());
        } finally {
            dam.host.stop();
        }
    }
}
