/*
 * Reads and writes DITA links through the reference layer in both path and UUID mode, on uploaded
 * sample files. It checks that an href is parsed into the right kind of reference for the mode. It
 * also checks that recorded outgoing and incoming links and forward and backward walks give
 * repository paths. Finally, a document read with links as paths is written back, and the new link
 * is stored as a UUID in UUID mode and as the relative path otherwise.
 */
package com.adobe.fmdita.uuid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.DamFiles;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.postprocess.References;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class LinksTest {

    private static final String T1 = "/content/dam/links/topics/t1.dita";
    private static final String T2 = "/content/dam/links/topics/t2.dita";

    /**
     * Maps each reference to its node's path and drops references that have no node. getPath's
     * checked exception is rethrown unchecked because the stream lambda cannot throw it.
     */
    private static List<String> paths(List<Reference> refs, Session session) {
        return refs.stream().map(ref -> ref.getNode(session)).filter(n -> n != null).map(n -> {
            try {
                return n.getPath();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).collect(Collectors.toList());
    }

    @ParameterizedTest(name = "UUID mode {0}")
    @ValueSource(booleans = {false, true})
    void linksAreReadAndWrittenInBothModes(boolean uuidMode) throws Exception {
        DamFiles files = new DamFiles(uuidMode);
        files.uploadSamples("/content/dam/links");
        try (ResourceResolver resolver = files.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            ReferenceFactory factory = ReferenceFactory.getInstance();
            // A GUID-prefixed href becomes a UUID reference only in UUID mode.
            assertEquals(uuidMode, factory.getReference(T1, "GUID-1f2e.dita#t/p") instanceof UuidReference);
            // A relative href resolves against the topic's own folder: t2.dita from T1 gives T2.
            assertEquals(T2, factory.getReference(T1, "t2.dita#t2").getResourcePath());

            References t1 = ReferenceManagement.getRefs(T1, session);
            assertTrue(Arrays.stream(t1.outrefs).anyMatch(r -> (T2 + "#t2").equals(r.href)));
            References t2 = ReferenceManagement.getRefs(T2, session);
            // T2's incoming links record T1's conref to its title element.
            assertTrue(Arrays.stream(t2.inrefs).anyMatch(r -> (T1 + "#t2/t2title").equals(r.conref)));
            // There is one entry per link, so T2 appears three times before the image, in this
            // order.
            assertEquals(Arrays.asList(T2, T2, T2, "/content/dam/links/topics/img.png"),
                    paths(ReferenceManagement.getForwardReferences(factory.getReference(null, T1), session), session));
            List<String> backward = paths(ReferenceManagement.getBackwardReferences(factory.getReference(null, T2), session), session);
            assertTrue(backward.contains(T1) && backward.contains("/content/dam/links/sub.ditamap"), backward.toString());

            // Reading gives links by path; writing stores links by UUID in UUID mode.
            JcrResource resource = factory.getReference(null, T1).accept(ResourceFactory.getInstance(session));
            Document doc = resource.readResourceAsDoc();
            Element xref = (Element) doc.getElementsByTagName("xref").item(0);
            // The href read back is relative, so it is resolved against T1 before comparing.
            assertEquals(T2 + "#t2", PathUtils.getAbsolutePath(T1, xref.getAttribute("href")));
            Element back = doc.createElement("xref");
            // A link to the map, relative to the topics folder.
            back.setAttribute("href", "../map.ditamap");
            doc.getElementsByTagName("p").item(0).appendChild(back);
            resource.writeDocToResource(doc);
            String stored = files.get(T1);
            JsonObject map = files.json("/content/dam/links/map.ditamap").getAsJsonObject("jcr:content");
            if (uuidMode) {
                String mapUuid = map.get("fmUuid").getAsString();
                assertTrue(stored.contains("href=\"" + mapUuid + ".ditamap\""), stored);
                // The stored text uses the map's UUID, yet the recorded outgoing link is still the
                // map's path.
                assertTrue(Arrays.stream(ReferenceManagement.getRefs(T1, session).outrefs)
                        .anyMatch(r -> "/content/dam/links/map.ditamap".equals(r.href)));
            } else {
                assertTrue(stored.contains("href=\"../map.ditamap\""), stored);
            }
        } finally {
            files.host.stop();
        }
    }
}
