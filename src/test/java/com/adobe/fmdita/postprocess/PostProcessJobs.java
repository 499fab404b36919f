/*
 * Defines the post-processing tests that a subclass runs in one mode. The subclass constructor
 * sets uuidMode, and its @BeforeAll calls start with the same flag to build the shared host that
 * stop shuts down after the class. Each test works under its own folder and uploads or changes
 * files through the helper. It then waits with processed or by polling, and checks stored
 * properties, the reference lists read through refs and has, or workflow instances. Tests that
 * depend on the mode branch on uuidMode or are skipped with assumeTrue.
 */
package com.adobe.fmdita.postprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.adobe.fmdita.DamFiles;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.concrete.CORChain;
import com.adobe.fmdita.uuid.concrete.CORDefaultPostProcess;
import com.adobe.fmdita.uuid.concrete.CORSerializeSearch;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The jobs of post-processing through the host, in the mode of the subclass: upload, change and
 * removal over HTTP, the ignored paths, the reprocessing workflow and the status service.
 */
abstract class PostProcessJobs {

    static DamFiles files;
    final boolean uuidMode;

    PostProcessJobs(boolean uuidMode) {
        this.uuidMode = uuidMode;
    }

    static DamFiles start(boolean uuidMode) throws Exception {
        // Each call replaces files, so stop shuts down only the host built by the last start.
        files = new DamFiles(uuidMode, "com.adobe.fmdita.postprocess.PostProcessObservation/postprocessing.setmapsupdated", "true");
        return files;
    }

    @AfterAll
    static void stop() {
        files.host.stop();
    }

    /**
     * A fresh resolver per call sees everything saved so far and is closed once the references are
     * read.
     */
    private References refs(String path) throws Exception {
        try (ResourceResolver resolver = files.host.newResolver()) {
            return ReferenceManagement.getRefs(path, resolver.adaptTo(Session.class));
        }
    }

    private static boolean has(Reference[] refs, String path) {
        // Matches a reference whose href is the path, or whose conref points into that file; for
        // example, "/x/t2.dita#t2/p" matches "/x/t2.dita". A null conref is skipped.
        return Arrays.stream(refs).anyMatch(r -> path.equals(r.href) || (r.conref != null && r.conref.startsWith(path + "#")));
    }

    @Test
    void uploadedFilesArePostProcessed() throws Exception {
        String f = "/content/dam/upload";
        files.uploadSamples(f);
        // processed waits for post-processing and returns the file's content properties, with the
        // metadata node nested in them.
        JsonObject topic = files.processed(f + "/topics/t1.dita");
        assertEquals("Second topic", files.processed(f + "/topics/t2.dita").get("fmditaTitle").getAsString());
        assertEquals("t1,p1", topic.get("fmditaIds").getAsString());
        assertEquals(2, topic.getAsJsonArray("fmDependents").size());
        JsonObject metadata = files.processed(f + "/map.ditamap").getAsJsonObject("metadata");
        assertEquals("Main map", metadata.get("dc:title").getAsString());
        assertEquals("application/xml", metadata.get("dc:format").getAsString());
        assertTrue(metadata.has("dam:sha1") && metadata.has("dam:size"));
        assertTrue(metadata.getAsJsonObject("namedoutputs").has("pdf"));

        assertTrue(has(refs(f + "/topics/t1.dita").outrefs, f + "/topics/t2.dita"));
        assertTrue(has(refs(f + "/topics/t2.dita").inrefs, f + "/topics/t1.dita"));
        // Parent maps are recorded by UUID in UUID mode and by path otherwise, so the expected
        // value is picked by mode.
        String subMap = uuidMode ? files.processed(f + "/sub.ditamap").get("fmUuid").getAsString() : f + "/sub.ditamap";
        assertTrue(files.processed(f + "/topics/t2.dita").get("guidesParentMaps").toString().contains(subMap));
        try (ResourceResolver resolver = files.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            // Post-processing creates version 1.0 for an uploaded topic.
            assertTrue(session.getWorkspace().getVersionManager().getVersionHistory(f + "/topics/t1.dita").hasNode("1.0"));
        }
        if (uuidMode) {
            String t2 = files.processed(f + "/topics/t2.dita").get("fmUuid").getAsString();
            // In UUID mode, t1's link to t2 is rewritten to t2's UUID plus ".dita#t2".
            assertTrue(files.get(f + "/topics/t1.dita").contains("href=\"" + t2 + ".dita#t2\""));
            assertTrue(files.processed(f + "/topics/img.png").get("fmUuid").getAsString().startsWith("GUID-"));
        }
    }

    @Test
    void changedTitleReachesConrefsAndMaps() throws Exception {
        String f = "/content/dam/change";
        files.uploadSamples(f);
        // The earlier timestamp is passed to processed so that it waits for a newer run after the
        // change.
        String before = files.processed(f + "/topics/t2.dita").get("fmPostProcessedAt").getAsString();
        String mapBefore = files.processed(f + "/map.ditamap").get("contentLastModified").getAsString();
        files.put(f + "/topics/t2.dita", DamFiles.T2.replace("Second topic", "Renamed topic"));
        assertEquals("Renamed topic", files.processed(f + "/topics/t2.dita", before).get("fmditaTitle").getAsString());
        assertNotEquals(mapBefore, files.processed(f + "/map.ditamap").get("contentLastModified").getAsString());
        // The file that pulls the title through a conref is updated after the changed one.
        JsonObject t1 = files.processed(f + "/topics/t1.dita");
        // Polls up to 100 times, 100 ms apart, until t1 shows the new title.
        for (int i = 0; i < 100 && !"Renamed topic".equals(t1.get("fmditaTitle").getAsString()); i++) {
            Thread.sleep(100);
            t1 = files.processed(f + "/topics/t1.dita");
        }
        assertEquals("Renamed topic", t1.get("fmditaTitle").getAsString());
        assertEquals("Renamed topic", t1.getAsJsonObject("metadata").get("dc:title").getAsString());
    }

    @Test
    void removedTopicLeavesTheLinkStores() throws Exception {
        String f = "/content/dam/remove";
        files.uploadSamples(f);
        String t1 = uuidMode ? files.processed(f + "/topics/t1.dita").get("fmUuid").getAsString() : f + "/topics/t1.dita";
        assertTrue(files.processed(f + "/topics/t2.dita").get("guidesParentMaps").toString().contains(t1));
        // 200 is the HTTP status returned when the delete succeeds.
        assertEquals(200, files.delete(f + "/topics/t1.dita"));
        // Polls up to 100 times, 100 ms apart, until t2 no longer lists t1 as a parent.
        for (int i = 0; i < 100 && files.processed(f + "/topics/t2.dita").get("guidesParentMaps").toString().contains(t1); i++) {
            Thread.sleep(100);
        }
        assertFalse(files.processed(f + "/topics/t2.dita").get("guidesParentMaps").toString().contains(t1));
        References t2 = refs(f + "/topics/t2.dita");
        assertFalse(has(t2.inrefs, f + "/topics/t1.dita"));
        // The sub map's reference to t2 must survive t1's removal.
        assertTrue(has(t2.inrefs, f + "/sub.ditamap"));
    }

    @Test
    void ignoredPathIsSkippedUntilRemoved() throws Exception {
        String f = "/content/dam/ignored";
        EventAdmin events = files.host.getService(EventAdmin.class);
        Map<String, Object> props = new HashMap<>();
        props.put("path", f);
        props.put("purpose", "addremovepath");
        // The event adds the folder to the ignored paths.
        events.postEvent(new Event(PostProcessObservation.ADD_IGNORE_PATH, props));
        files.put(f + "/t2.dita", DamFiles.T2);
        files.put("/content/dam/after/t2.dita", DamFiles.T2);
        // Waiting for a file uploaded after the ignored one gives post-processing time to reach
        // it. The missing stamp therefore means the file was skipped, not that it was not reached
        // yet.
        files.processed("/content/dam/after/t2.dita");
        assertFalse(files.json(f + "/t2.dita").getAsJsonObject("jcr:content").has("fmPostProcessedAt"));
        events.postEvent(new Event(PostProcessObservation.REMOVE_IGNORE_PATH, props));
        // After the folder is removed from the ignored paths, the same file is uploaded again, and
        // this time it is processed.
        files.put(f + "/t2.dita", DamFiles.T2);
        assertEquals("Second topic", files.processed(f + "/t2.dita").get("fmditaTitle").getAsString());
    }

    @Test
    void reprocessingWorkflowPostProcessesAgain() throws Exception {
        String f = "/content/dam/reprocess/t2.dita";
        files.put(f, DamFiles.T2);
        files.processed(f);
        try (ResourceResolver resolver = files.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            // A stale title is stored so that reprocessing has to rewrite it from the file.
            session.getNode(f + "/jcr:content").setProperty("fmditaTitle", "stale");
            session.save();
            ReProcessAssetHandler.getInstance().startReprocessHandler(session, f);
        }
        for (int i = 0; i < 100 && "stale".equals(files.processed(f).get("fmditaTitle").getAsString()); i++) {
            Thread.sleep(100);
        }
        assertEquals("Second topic", files.processed(f).get("fmditaTitle").getAsString());
        // The payload may also name the original rendition's content.
        try (ResourceResolver resolver = files.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            session.getNode(f + "/jcr:content").setProperty("fmditaTitle", "stale");
            session.save();
            ReProcessAssetHandler.getInstance().startReprocessHandler(session, f + "/jcr:content/renditions/original/jcr:content");
        }
        for (int i = 0; i < 100 && "stale".equals(files.processed(f).get("fmditaTitle").getAsString()); i++) {
            Thread.sleep(100);
        }
        assertEquals("Second topic", files.processed(f).get("fmditaTitle").getAsString());
        JsonObject instances = files.json("/var/workflow/instances");
        // The instances must include the reprocessing model, and at least one instance must be
        // COMPLETED.
        assertTrue(instances.toString().contains("\"modelId\":\"/var/workflow/models/dxml-asset-post-reprocessing\""));
        assertTrue(instances.toString().contains("\"status\":\"COMPLETED\""));
    }

    @Test
    void peerLinkWithoutHrefKeepsTheOtherLinks() throws Exception {
        String f = "/content/dam/peer";
        files.put(f + "/t2.dita", DamFiles.T2);
        // t3 has a peer xref with a keyref but no href, followed by an ordinary xref to t2; the t2
        // link must still be recorded.
        files.put(f + "/t3.dita", DamFiles.T2.replace("t2", "t3").replace("Shared", "<xref keyref=\"k\" scope=\"peer\"/><xref href=\"t2.dita\"/>"));
        files.processed(f + "/t2.dita");
        files.processed(f + "/t3.dita");
        assertTrue(has(refs(f + "/t3.dita").outrefs, f + "/t2.dita"));
    }

    @Test
    void compositeGetsTopicMetadata() throws Exception {
        // Path mode reads the document type from the document model, not from the metadata step.
        assumeTrue(uuidMode);
        String f = "/content/dam/composite";
        files.put(f + "/t2.dita", DamFiles.T2);
        // Wrapping the topic in a dita element makes c.dita a composite that holds one xref and no
        // topicref.
        files.put(f + "/c.dita", DamFiles.T2.replace("<topic", "<dita><topic").replace("</topic>", "</topic></dita>")
                .replace("Shared", "<xref href=\"t2.dita\"/>"));
        files.processed(f + "/t2.dita");
        JsonObject content = files.processed(f + "/c.dita");
        assertEquals(1, content.getAsJsonArray("fmditaXrefs").size());
        assertFalse(content.has("fmditaTopicrefs"));
    }

    @Test
    void failureAfterSearchSerializationFailsTheChain() throws Exception {
        String f = "/content/dam/search/t2.dita";
        files.put(f, DamFiles.T2);
        files.processed(f);
        try (ResourceResolver resolver = files.host.newResolver()) {
            // The chain runs the search step and then a step that always throws; execute must pass
            // the ApplicationException on.
            CORPostProcessPOJO pojo = new CORPostProcessPOJO(1, f, null, resolver.adaptTo(Session.class), resolver, null);
            CORSerializeSearch search = new CORSerializeSearch();
            search.setNextCOR(new CORDefaultPostProcess() {
                @Override
                public void execute(CORPostProcessPOJO data) throws ApplicationException {
                    throw new ApplicationException("failed");
                }
            });
            assertThrows(ApplicationException.class, () -> new CORChain(pojo, search, null).execute());
        }
    }

    @Test
    void statusServiceReportsProcessedFiles() throws Exception {
        // The status is that of UUID mode: whether the file's UUID was given when it was created.
        assumeTrue(uuidMode);
        String f = "/content/dam/status/t2.dita";
        files.put(f, DamFiles.T2);
        JsonObject content = files.processed(f);
        try (ResourceResolver resolver = files.host.newResolver()) {
            List<PostProcessStatusDTO> status = files.host.getService(PostProcessStatusService.class)
                    .getProcessStatusDTOList(new JSONArray().put(f).put("/content/dam/status/none.dita"), resolver.adaptTo(Session.class));
            assertEquals(f, status.get(0).getFilePath());
            assertTrue(status.get(0).isPostProcessed());
            assertEquals(content.get("fmUuid").getAsString(), status.get(0).getUUID());
            assertFalse(status.get(1).isPostProcessed());
            assertNull(status.get(1).getUUID());
        }
    }
}
