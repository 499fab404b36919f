/*
 * Tests the output side of the host through one shared session. The areas covered are default and
 * named presets on maps, output history nodes and their cleanup, conversion runs and their
 * completion events, site links resolved through generation data, cross-map settings, Node.js
 * preset parsing, folder profiles and condition presets. Most checks read back the nodes or JSON
 * the services wrote, and outputs polls until post-processing has run. The helpers at the end find
 * a workflow instance by one metadata value and build link properties and in-memory generation
 * mappers.
 */
package com.adobe.fmdita.output;

import com.adobe.fmdita.DamFiles;
import com.adobe.fmdita.common.AEMVarsImpl;
import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.conditionpreset.ConditionPreset;
import com.adobe.fmdita.conversionutils.ConversionUtils;
import com.adobe.fmdita.folderprofiles.FolderProfile;
import com.adobe.fmdita.service.OutputHistory;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.google.gson.JsonObject;
import host.Host;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OutputServicesTest {

    /**
     * A bare map is enough for post-processing to add output presets to its metadata.
     */
    private static final String MAP = "<map><title>M</title></map>";

    private static DamFiles dam;
    private static Host host;
    private static Session session;

    @BeforeAll
    static void start() throws Exception {
        dam = new DamFiles(false, "com.adobe.fmdita.postprocess.PostProcessObservation/version.creation", "false");
        host = dam.host;
        session = host.resourceResolver().adaptTo(Session.class);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** A new map gets its folder profile's presets, else the built-in ones; named presets are added later, and overwritten when asked. */
    @Test
    void mapsGetDefaultPresetsAndNamedOnes() throws Exception {
        // Maps below /content/dam/team fall under this profile, and its presets.json replaces the
        // built-in presets for them.
        Node profile = JcrUtil.createPath("/var/dxml/folderprofiles/team", "nt:unstructured", session);
        profile.setProperty("id", "team");
        profile.setProperty("paths", new String[] {"/content/dam/team"});
        session.save();
        // "Web Site" has no outputName and is later found as "website", so the node name is
        // derived from the title in lower case without spaces.
        DefaultOutputPresets.writeDefaultPresetsJson(session, "[{\"outputTitle\":\"Web Site\",\"outputType\":\"AEMSITE\","
                + "\"targetPath\":\"/content/output/sites/team\"},{\"outputTitle\":\"PDF\",\"outputType\":\"PDF\"}]",
                "/var/dxml/folderprofiles/team/presets.json");

        // 201 is the HTTP status for a created resource.
        assertEquals(201, dam.put("/content/dam/plain/m.ditamap", MAP));
        assertEquals(201, dam.put("/content/dam/team/sub/m.ditamap", MAP));
        JsonObject builtIn = outputs("/content/dam/plain/m.ditamap", "custom");
        // A map outside any profile gets the five built-in presets plus the jcr:primaryType
        // property. The test waits on custom, the last of the five to appear.
        assertEquals(new TreeSet<>(Arrays.asList("aemsite", "pdf", "html5", "epub", "custom", "jcr:primaryType")), builtIn.keySet());
        assertEquals("AEMSITE", builtIn.getAsJsonObject("aemsite").get("fmdita-outputType").getAsString());
        JsonObject fromProfile = outputs("/content/dam/team/sub/m.ditamap", "pdf");
        // The map is two levels below the profile's path and still gets only the profile's two
        // presets.
        assertEquals(new TreeSet<>(Arrays.asList("website", "pdf", "jcr:primaryType")), fromProfile.keySet());
        JsonObject site = fromProfile.getAsJsonObject("website");
        assertEquals("website", site.get("fmdita-outputName").getAsString());
        assertEquals("Web Site", site.get("fmdita-outputTitle").getAsString());
        assertEquals("/content/output/sites/team", site.get("fmdita-targetPath").getAsString());

        JSONArray presets = new JSONArray("[{\"outputTitle\":\"PDF\",\"outputType\":\"PDF\",\"pdfGenerator\":\"fmps\"},"
                + "{\"outputTitle\":\"Web Site\",\"outputType\":\"AEMSITE\"}]");
        String outputs = "/content/dam/plain/m.ditamap/jcr:content/metadata/namedoutputs";
        session.refresh(true);
        // Preset titles are separated by ";". With overwrite "false", website is added and the
        // existing pdf node is kept, so fmdita-pdfGenerator is not written.
        new OutputPresets().addPresetsToExistingMap("/content/dam/plain/m.ditamap", presets, "Web Site;PDF", "false", session);
        assertEquals("website", session.getNode(outputs + "/website").getProperty("fmdita-outputName").getString());
        assertFalse(session.propertyExists(outputs + "/pdf/fmdita-pdfGenerator"));
        // With overwrite "true", the pdf node is rewritten and now carries the fmps generator.
        new OutputPresets().addPresetsToExistingMap("/content/dam/plain/m.ditamap", presets, "PDF", "true", session);
        assertEquals("fmps", session.getProperty(outputs + "/pdf/fmdita-pdfGenerator").getString());
        // Six child nodes: the five built-ins plus website. The second call added nothing new, and
        // jcr:primaryType is a property, not a node.
        assertEquals(6, session.getNode(outputs).getNodes().getSize());
    }

    /** A run's history node is stamped from its preset and saved, and the publish model it starts ships with the bundle. */
    @Test
    void publishRunGetsHistoryNodeAndStartsShippedModel() throws Exception {
        String map = "/content/dam/p/m.ditamap";
        assertEquals(201, dam.put(map, MAP));
        // Waiting for custom ensures post-processing has finished writing presets before the
        // history node is built from one.
        outputs(map, "custom");
        session.refresh(true);

        OutputHistory history = host.getService(OutputHistory.class);
        // The run is created under /var/dxml/outputHistory plus the map path, and its node name
        // doubles as its jobId.
        Node run = history.generateOutputHistoryNode(map, new State(session)).getJcrNode();
        assertEquals("/var/dxml/outputHistory" + map + "/" + run.getName(), run.getPath());
        assertEquals(run.getName(), run.getProperty("jobId").getString());
        // The history node is stamped from the map's pdf preset and saved, since nothing is left
        // pending afterwards.
        Preset.populateHistoryNode(run, map, "pdf", true);
        assertFalse(session.hasPendingChanges());
        assertEquals("PDF", run.getProperty("outputType").getString());
        assertEquals("INPROGRESS", run.getProperty("outputStatus").getString());

        WorkflowSession wf = host.getService(WorkflowService.class).getWorkflowSession(session);
        WorkflowData data = wf.newWorkflowData("JCR_PATH", map);
        data.getMetaDataMap().put("outputHistoryPath", run.getPath());
        // Model ids are resolved from a relative "/models/..." path; the instance records the full
        // /var/workflow/models path.
        wf.startWorkflow(wf.getModel(AEMVarsImpl.getInstance().getWorkflowModel("/models/publishditamap")), data);
        Node instance = instance("outputHistoryPath", run.getPath());
        assertEquals("/var/workflow/models/publishditamap", instance.getProperty("modelId").getString());
        // Fetches each conversion model in turn; there is no assertion, so the test fails only if
        // a lookup throws.
        for (String model : new String[] {"h2d-transform", "htmlziptodita", "idmltodita", "word2dita"}) {
            wf.getModel(AEMVarsImpl.getInstance().getWorkflowModel("/models/" + model));
        }

        // Emptied history folders go, up to the history root.
        NodeHolder folder = new NodeHolder(run.getParent());
        // Returns false while the folder still holds the run.
        assertFalse(history.checkAndRemoveMapParents(new State(session), Collections.singletonList(folder)));
        assertTrue(history.removeOutputHistory(new State(session), folder, new NodeHolder(run)));
        // Once the run is removed, the empty folder and each emptied parent are deleted up to, but
        // not including, /var/dxml/outputHistory.
        assertTrue(history.checkAndRemoveMapParents(new State(session), Collections.singletonList(folder)));
        assertFalse(session.nodeExists("/var/dxml/outputHistory/content"));
        assertTrue(session.nodeExists("/var/dxml/outputHistory"));
    }

    /** Each conversion gets its history node and starts its model with the metadata; its end is announced as an event. */
    @Test
    void conversionsRecordHistoryAndStartTheirModels() throws Exception {
        // Only the first call asks for a revision, so only a.html expects createRev true. The .zip
        // goes through the same HTML method but expects a different model.
        ConversionUtils.convertHtmlToDita(session, "/content/dam/in/a.html", "/content/dam/out", true);
        ConversionUtils.convertHtmlToDita(session, "/content/dam/in/a.zip", "/content/dam/out", false);
        ConversionUtils.convertIdmlToDita(session, "/content/dam/in/b.idml", "/content/dam/out", false);
        ConversionUtils.convertWordToDita(session, "/content/dam/in/c.docx", "/content/dam/out", "/content/dam/s2t.xml", false);

        // Each row holds a source file name, its expected fileType and its expected model name.
        String[][] expected = {{"a.html", "HTML", "h2d-transform"}, {"a.zip", "HTML", "htmlziptodita"},
                {"b.idml", "IDML", "idmltodita"}, {"c.docx", "DOCX", "word2dita"}};
        for (String[] file : expected) {
            // Exactly one run node is expected per source, under /var/dxml/conversionHistory
            // followed by the source path.
            NodeIterator runs = session.getNode("/var/dxml/conversionHistory/content/dam/in/" + file[0]).getNodes();
            Node run = runs.nextNode();
            assertFalse(runs.hasNext());
            assertEquals("QUEUED", run.getProperty("status").getString());
            assertEquals(file[1], run.getProperty("fileType").getString());
            Node instance = instance("ConversionOutputHistory", run.getPath());
            assertEquals("/var/workflow/models/" + file[2], instance.getProperty("modelId").getString());
            assertEquals("/content/dam/in/" + file[0], instance.getProperty("payload").getString());
            // sourcePath is the source's folder with a trailing slash.
            assertEquals("/content/dam/in/", instance.getProperty("metaData/sourcePath").getString());
            assertEquals(file[0].equals("a.html"), instance.getProperty("metaData/createRev").getBoolean());
        }
        // Only the Word conversion carries the style-to-tag map in its metadata.
        assertEquals("/content/dam/s2t.xml", instance("ConversionOutputHistory",
                session.getNode("/var/dxml/conversionHistory/content/dam/in/c.docx").getNodes().nextNode().getPath())
                .getProperty("metaData/style2tagMap").getString());

        List<Event> events = new ArrayList<>();
        // The handler appends each event to the list. The count is checked right after the
        // trigger, so the event must be delivered before triggerNotificationEvent returns.
        host.registerService(EventHandler.class, events::add, "event.topics", ConversionUtils.CONVERSION_COMPLETE_EVENT);
        Node run = session.getNode("/var/dxml/conversionHistory/content/dam/in/b.idml").getNodes().nextNode();
        run.setProperty("status", "SUCCESS");
        ConversionUtils.triggerNotificationEvent(run);
        assertEquals(1, events.size());
        assertEquals("SUCCESS", events.get(0).getProperty("status"));
        assertEquals("/content/dam/in/b.idml", events.get(0).getProperty("filePath"));
        // No output path was set on the run, so the event carries an empty string; the log path is
        // the run path plus /logs.txt.
        assertEquals("", events.get(0).getProperty("outputPath"));
        assertEquals(run.getPath() + "/logs.txt", events.get(0).getProperty("logPath"));
    }

    /** Pages and links carry their map, topic and preset; a link resolves within its map and preset, else to the latest generation, else to the topic's name. */
    @Test
    void siteLinksResolveThroughGenerationData() throws Exception {
        GenerationDataStore store = host.getService(GenerationDataStore.class);
        assertTrue(store.commitData("map-1", mapper("site", "GUID-t1", "/content/output/sites/a/t1.html")));
        assertTrue(store.commitData("map-2", mapper("site", "GUID-t1", "/content/output/sites/b/t1.html")));
        // A mapper with an empty context id is rejected and nothing is committed for map-3.
        assertFalse(store.commitData("map-3", mapper("", "GUID-t1", "/x.html")));

        SiteNodeUtils site = host.getService(SiteNodeUtils.class);
        Node page = JcrUtil.createPath("/content/output/sites/a/t1", "nt:unstructured", session);
        // The page counts as one only after setPathDataInPage writes its data and the session is
        // saved.
        assertFalse(site.isAEMDocxPage(page));
        site.setPathDataInPage(page.addNode("jcr:content", "nt:unstructured"), "map-1", "GUID-t1", "site");
        Node link = page.getNode("jcr:content").addNode("link", "nt:unstructured");
        site.setPathInLinkNodes(link, new PublishReference("GUID-t2", "map-2", "site"));
        session.save();
        assertTrue(site.isAEMDocxPage(page));
        assertEquals("map-2", link.getProperty("mapID").getString());

        // With map and preset, the link resolves to map-1's page; without them, to the latest
        // commit, map-2's page; and for an id with no generation data that is a path, to its file
        // name "t9.dita".
        assertEquals("/content/output/sites/a/t1.html", site.resolveLink(session, link("map-1", "GUID-t1", "site")));
        assertEquals("/content/output/sites/b/t1.html", site.resolveLink(session, link(null, "GUID-t1", null)));
        assertEquals("t9.dita", site.resolveLink(session, link("map-1", "/content/dam/x/t9.dita", "site")));
        assertNull(store.resolvePath(session, "GUID-none"));
    }

    /** The cross-map settings file keeps its references and its latest flag; a Node.js preset is read from its XML. */
    @Test
    void crossMapSettingsAndNodeJsPresetsAreRead() throws Exception {
        String settings = "/var/dxml/crossmap/settings.xml";
        // A settings file that does not exist yet gives a mapper with no entries.
        PublishReferenceMapper mapper = PublishReferenceMapperImpl.getInstance(settings, session);
        assertTrue(mapper.getEntries().isEmpty());
        mapper.setLatest(true);
        mapper.setReference("GUID-t1", new PublishReference("GUID-t1", "map-1", "site"));
        mapper.setReference("GUID-t2", new PublishReference("GUID-t2", "map-2", "pdf"));
        // writeSettings returns true once the references and the latest flag are written, and a
        // fresh getInstance reads them back.
        assertTrue(PublishReferenceMapperImpl.writeSettings(settings, mapper, session));

        PublishReferenceMapper read = PublishReferenceMapperImpl.getInstance(settings, session);
        assertTrue(read.useLatest());
        assertEquals(2, read.getEntries().size());
        assertEquals("map-2", read.getReference("GUID-t2").getMapID());
        assertEquals("pdf", read.getReference("GUID-t2").getContextID());

        // starterPage maps to getFileName, the path inside template and inside ditaValPath to the
        // template and ditaval paths, and splitPdf to isSplitPublishing. An absent XMP path reads
        // as "", and XML that does not parse gives null.
        NodeJsPreset preset = new NodeJsPresetParser().parse("<preset><outputPath>/content/out</outputPath>"
                + "<starterPage>index</starterPage><template><path>/libs/t</path></template><useBaseline>true</useBaseline>"
                + "<baseLine>b1</baseLine><ditaValPath><path>/content/dam/a.ditaval</path></ditaValPath>"
                + "<splitPdf>true</splitPdf><conditionMode>preset</conditionMode></preset>");
        assertEquals("/content/out", preset.getOutputPath());
        assertEquals("index", preset.getFileName());
        assertEquals("/libs/t", preset.getTemplatePath());
        assertTrue(preset.getUseBaseline());
        assertEquals("b1", preset.getBaseline());
        assertEquals("/content/dam/a.ditaval", preset.getDitavalPath());
        assertTrue(preset.isSplitPublishing());
        assertEquals("", preset.getXmpFilePath());
        assertNull(new NodeJsPresetParser().parse("<preset>"));
    }

    /** Folder profiles are found by id and by name; a condition preset saved to its node regenerates its ditaval and reads back. */
    @Test
    void folderProfilesAndConditionPresets() throws Exception {
        Node profile = JcrUtil.createPath("/var/dxml/folderprofiles/p2", "nt:unstructured", session);
        profile.setProperty("id", "docs-id");
        profile.setProperty("name", "Docs");
        profile.setProperty("paths", new String[] {"/content/dam/docs", "/content/dam/more"});
        session.save();
        assertEquals(Arrays.asList("/content/dam/docs", "/content/dam/more"), FolderProfile.fromId(session, "docs-id").getPaths());
        assertEquals("docs-id", FolderProfile.fromName(session, "Docs").getId());
        // fromId matches the id property, not the node name, so the node name "p2" finds nothing.
        assertNull(FolderProfile.fromId(session, "p2"));

        Node cpNode = JcrUtil.createPath("/content/dam/plain/cp.ditamap/jcr:content/metadata/conditionpresets/cp1",
                "nt:unstructured", session);
        ConditionPreset preset = new ConditionPreset();
        preset.cpName = "cp1";
        preset.cpTitle = "Linux only";
        preset.defaultAction = "include";
        HashMap<String, String> prop = new HashMap<>();
        prop.put("att", "platform");
        prop.put("val", "windows");
        prop.put("action", "exclude");
        preset.ditaVal.add(prop);
        ResourceResolver resolver = host.resourceResolver();
        // Saving onto the plain folder returns false; saving onto the condition preset node
        // returns true and leaves nothing pending.
        assertFalse(preset.saveToNode(session.getNode("/content/dam/plain"), session, resolver));
        assertTrue(preset.saveToNode(cpNode, session, resolver));
        assertFalse(session.hasPendingChanges());

        ConditionPreset read = ConditionPreset.getFromNode(cpNode, session);
        assertEquals("Linux only", read.cpTitle);
        assertEquals("include", read.defaultAction);
        // The single ditaval rule comes back as an equal map of att, val and action.
        assertEquals(Collections.singletonList(prop), read.ditaVal);
    }

    /** The map's output presets once post-processing added the one named last. */
    static JsonObject outputs(String map, String last) throws Exception {
        // Up to 300 reads, 100 ms apart, until the namedoutputs JSON exists and has the named
        // preset; after that, an AssertionError names the map and preset.
        for (int i = 0; i < 300; i++) {
            JsonObject outputs = dam.json(map + "/jcr:content/metadata/namedoutputs");
            if (outputs != null && outputs.has(last)) {
                return outputs;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(map + " got no output preset " + last);
    }

    /** The workflow instance whose metadata has this value. */
    private static Node instance(String key, String value) throws Exception {
        // Returns the first instance whose metadata has the key with exactly this value; instances
        // without the key are skipped.
        for (NodeIterator it = session.getNode("/var/workflow/instances").getNodes(); it.hasNext();) {
            Node instance = it.nextNode();
            if (instance.hasProperty("metaData/" + key) && instance.getProperty("metaData/" + key).getString().equals(value)) {
                return instance;
            }
        }
        throw new AssertionError("No workflow started with " + key + "=" + value);
    }

    /**
     * data-uuid is always set; data-mapid and data-preset are added only when given, so null
     * arguments test the fallback to the latest generation.
     */
    private static Map<String, String> link(String map, String uuid, String preset) {
        Map<String, String> properties = new HashMap<>();
        properties.put("data-uuid", uuid);
        if (map != null) {
            properties.put("data-mapid", map);
        }
        if (preset != null) {
            properties.put("data-preset", preset);
        }
        return properties;
    }

    /**
     * Only the entry stream and the context id matter to commitData; each other method returns
     * false or null. The stream holds one entry mapping uuid to sitePath.
     */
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
