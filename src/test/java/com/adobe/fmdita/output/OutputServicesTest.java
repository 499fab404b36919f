package com.adobe.fmdita.output;

import com.adobe.fmdita.common.AEMVarsImpl;
import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.service.OutputHistory;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import host.Host;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.jcr.Node;
import javax.jcr.Session;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OutputServicesTest {

    private static Host host;
    private static Session session;

    @BeforeAll
    static void start() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("host.port", "0");
        host = Host.start(settings);
        session = host.resourceResolver().adaptTo(Session.class);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** A run's history node is saved under the map's history, and the publish model it starts ships with the bundle. */
    @Test
    void publishRunGetsHistoryNodeAndStartsShippedModel() throws Exception {
        String map = "/content/dam/p/m.ditamap";
        HttpResponse<String> put = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + host.port() + map))
                .PUT(HttpRequest.BodyPublishers.ofString("<map><title>M</title></map>")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(201, put.statusCode());

        OutputHistory history = host.getService(OutputHistory.class);
        Node run = history.generateOutputHistoryNode(map, new State(session)).getJcrNode();
        assertEquals("/var/dxml/outputHistory" + map + "/" + run.getName(), run.getPath());
        assertEquals(run.getName(), run.getProperty("jobId").getString());
        assertFalse(session.hasPendingChanges());

        WorkflowSession wf = host.getService(WorkflowService.class).getWorkflowSession(session);
        WorkflowData data = wf.newWorkflowData("JCR_PATH", map);
        data.getMetaDataMap().put("outputHistoryPath", run.getPath());
        wf.startWorkflow(wf.getModel(AEMVarsImpl.getInstance().getWorkflowModel("/models/publishditamap")), data);
        Node instance = session.getNode("/var/workflow/instances").getNodes().nextNode();
        assertEquals("/var/workflow/models/publishditamap", instance.getProperty("modelId").getString());
        assertEquals(run.getPath(), instance.getProperty("metaData/outputHistoryPath").getString());
        for (String model : new String[] {"h2d-transform", "htmlziptodita", "idmltodita", "word2dita"}) {
            wf.getModel(AEMVarsImpl.getInstance().getWorkflowModel("/models/" + model));
        }

        // Emptied history folders go, up to the history root.
        NodeHolder folder = new NodeHolder(run.getParent());
        assertFalse(history.checkAndRemoveMapParents(new State(session), Collections.singletonList(folder)));
        assertTrue(history.removeOutputHistory(new State(session), folder, new NodeHolder(run)));
        assertTrue(history.checkAndRemoveMapParents(new State(session), Collections.singletonList(folder)));
        assertFalse(session.nodeExists("/var/dxml/outputHistory/content"));
        assertTrue(session.nodeExists("/var/dxml/outputHistory"));
    }

    /** A link resolves within its map and preset, or else to the topic's latest generation. */
    @Test
    void generationDataResolvesByMapAndPresetOrLatest() throws Exception {
        GenerationDataStore store = host.getService(GenerationDataStore.class);
        assertTrue(store.commitData("map-1", mapper("site", "GUID-t1", "/content/output/sites/a/t1.html")));
        assertTrue(store.commitData("map-2", mapper("site", "GUID-t1", "/content/output/sites/b/t1.html")));
        assertFalse(store.commitData("map-3", mapper("", "GUID-t1", "/x.html")));

        assertEquals("/content/output/sites/a/t1.html", store.resolvePath(session, "GUID-t1", "map-1", "site"));
        assertNull(store.resolvePath(session, "GUID-t1", "map-1", "pdf"));
        assertEquals("/content/output/sites/b/t1.html", store.resolvePath(session, "GUID-t1"));
        assertNull(store.resolvePath(session, "GUID-none"));
    }

    private static GenerationMapper mapper(String context, String uuid, String sitePath) {
        return new GenerationMapper() {
            public boolean addSourceMap(String u, String sourceFile) { return false; }
            public boolean add(String u, GenerationData data) { return false; }
            public boolean remove(String u) { return false; }
            public boolean commit() { return false; }
            public GenerationData fetch(String u) { return null; }
            public Stream<Map.Entry<String, GenerationData>> fetch() {
                return Stream.of(new AbstractMap.SimpleEntry<>(uuid, new GenerationData(uuid, sitePath)));
            }
            public String getContextID() { return context; }
        };
    }
}
