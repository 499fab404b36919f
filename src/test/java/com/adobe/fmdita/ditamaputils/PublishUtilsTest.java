/*
 * Tests the publishing service against one host that is started once for the class and stopped
 * after the last test. Maps are uploaded and polled until post-processing adds their output
 * presets. The tests then check generateOutput, the topic PDF helpers, the running-job check and
 * rendition replacement through the repository nodes those calls leave behind. All tests share one
 * session and one service instance, so each test uses its own map or topic path to keep its
 * history and workflow nodes apart from the others.
 */
package com.adobe.fmdita.ditamaputils;

import com.adobe.fmdita.DamFiles;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.output.OutputJob;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import host.Host;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PublishUtilsTest {

    /**
     * Format string with a single %s in the paragraph body, so tests can build topics that differ
     * only in that text; for example, String.format(TOPIC, "old") puts "old" inside the p element.
     */
    private static final String TOPIC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n"
            + "<topic id=\"t\"><title>T</title><body><p>%s</p></body></topic>";

    private static DamFiles dam;
    private static Host host;
    private static Session session;
    private static PublishUtils publish;

    @BeforeAll
    static void start() throws Exception {
        dam = new DamFiles(false, "com.adobe.fmdita.postprocess.PostProcessObservation/version.creation", "false");
        host = dam.host;
        // One session serves every test, so tests call refresh on it to see what background
        // post-processing has saved since it was opened.
        session = host.resourceResolver().adaptTo(Session.class);
        publish = host.getService(PublishUtils.class);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Uploads an empty map and waits for the default presets that post-processing adds. */
    private static void putMapWithPresets(String map) throws Exception {
        dam.put(map, "<map><title>M</title></map>");
        // Polls at most 300 times, 100 ms apart, for about 30 s in all, until the custom preset
        // node exists. If the node never appears, the method returns without error and the test
        // fails on its later assertions. refresh(true) pulls in saved changes and keeps any
        // pending ones.
        for (int i = 0; i < 300 && !session.nodeExists(map + "/jcr:content/metadata/namedoutputs/custom"); i++) {
            Thread.sleep(100);
            session.refresh(true);
        }
    }

    /** Each named preset of the map gets a stamped history node and a publish workflow that points at it; other names are skipped. */
    @Test
    void generateOutputStartsOneRunPerPreset() throws Exception {
        String map = "/content/dam/pub/m.ditamap";
        putMapWithPresets(map);

        // The name list decodes %7C to "|", so it names pdf, html5 and nosuch. The map has no
        // preset called nosuch, so exactly two runs are expected.
        publish.generateOutput(session, map, "pdf%7Chtml5|nosuch");
        // No pending changes remain, so generateOutput must save the history nodes and workflows
        // itself.
        assertFalse(session.hasPendingChanges());

        Map<String, Node> runs = new HashMap<>();
        // History nodes sit under /var/dxml/outputHistory followed by the map's own path. They are
        // keyed by outputName, so two runs with the same name would collapse into one entry and
        // fail the size check.
        for (NodeIterator it = session.getNode("/var/dxml/outputHistory" + map).getNodes(); it.hasNext();) {
            Node run = it.nextNode();
            runs.put(run.getProperty("outputName").getString(), run);
        }
        assertEquals(2, runs.size());
        assertEquals("HTML5", runs.get("html5").getProperty("outputType").getString());
        for (Node run : runs.values()) {
            Node instance = null;
            // Scans every workflow instance and keeps the last one whose outputHistoryPath equals
            // this run's path; if none matches, instance stays null and the test fails.
            for (NodeIterator it = session.getNode("/var/workflow/instances").getNodes(); it.hasNext();) {
                Node candidate = it.nextNode();
                if (run.getPath().equals(candidate.getProperty("metaData/outputHistoryPath").getString())) {
                    instance = candidate;
                }
            }
            assertEquals("/var/workflow/models/publishditamap", instance.getProperty("modelId").getString());
            assertEquals(map, instance.getProperty("payload").getString());
            assertEquals("GENERATEOUTPUT", instance.getProperty("metaData/operation").getString());
            assertEquals(run.getProperty("outputName").getString(), instance.getProperty("metaData/outputName").getString());
        }
    }

    /** A preset whose publish workflow cannot start fails the call and keeps no history node for it. */
    @Test
    void generateOutputFailsWhenTheWorkflowCannotStart() throws Exception {
        String map = "/content/dam/pub/nowf.ditamap";
        String model = "/var/workflow/models/publishditamap";
        putMapWithPresets(map);
        // Moving the publish model away makes the workflow start fail; the finally block moves it
        // back so later tests on the shared host still find it.
        session.move(model, model + "-off");
        session.save();
        try {
            assertThrows(ApplicationException.class, () -> publish.generateOutput(session, map, "pdf"));
        } finally {
            session.move(model + "-off", model);
            session.save();
        }
        // Passes when the history folder is missing or has no children; the && short-circuit skips
        // getNode when the folder does not exist.
        assertFalse(session.nodeExists("/var/dxml/outputHistory" + map) && session.getNode("/var/dxml/outputHistory" + map).hasNodes());
    }

    /** A topic's PDF run: its preset, its history node, whether it needs a map for its keys, and whether the same preset runs already. */
    @Test
    void topicPdfRunsAndRunningJobs() throws Exception {
        // Only the last extension is dropped from the file name, so "intro.v2.dita" gives
        // "intro.v2". The second argument becomes customTransName.
        Preset preset = publish.getTopicPdfOutputPreset("/content/dam/pub/intro.v2.dita", "pdf2", "-Dargs=1");
        assertEquals(OutputType.PDF, preset.outputType);
        assertEquals("intro.v2", preset.fileName);
        assertEquals("/var/dxml/temp-topic-pdfs", preset.targetPath);
        assertEquals("pdf2", preset.customTransName);

        // The history node is made under the temp PDF folder with a name that begins with the
        // topic's base name and an underscore, so only the prefix is checked.
        String history = publish.createOutputHistoryNodeForTopic("/content/dam/pub/intro.dita");
        assertTrue(history.startsWith("/var/dxml/temp-topic-pdfs/intro_"));
        session.refresh(true);
        assertTrue(session.getNode(history).hasProperty("jcr:created"));

        // keys.dita has a plain keyref and needs a map wrapper for key resolution; peer.dita's
        // only keyref is peer-scoped and does not. processed waits until both files are
        // post-processed.
        dam.put("/content/dam/pub/keys.dita", String.format(TOPIC, "<ph keyref=\"product\"/>"));
        dam.put("/content/dam/pub/peer.dita", String.format(TOPIC, "<xref keyref=\"other\" scope=\"peer\"/>"));
        dam.processed("/content/dam/pub/keys.dita");
        dam.processed("/content/dam/pub/peer.dita");
        session.refresh(true);
        assertTrue(publish.ifDummyMapWrapRequired("/content/dam/pub/keys.dita", session));
        assertFalse(publish.ifDummyMapWrapRequired("/content/dam/pub/peer.dita", session));

        // A job made through the manager counts as running for its map and preset name until
        // setDone(true). Another preset name on the same map does not match.
        OutputJob job = host.getService(OutputJobManager.class).createNewJob();
        job.setMap("/content/dam/pub/m.ditamap");
        Preset pdf = new Preset();
        pdf.outputName = "pdf";
        job.setPreset(pdf);
        assertTrue(publish.checkIfSamePresetOutputGenerationIsRunning("/content/dam/pub/m.ditamap", "pdf"));
        assertFalse(publish.checkIfSamePresetOutputGenerationIsRunning("/content/dam/pub/m.ditamap", "html5"));
        job.setDone(true);
        assertFalse(publish.checkIfSamePresetOutputGenerationIsRunning("/content/dam/pub/m.ditamap", "pdf"));
    }

    /** A new original rendition replaces the content, and the previous one is kept as a revision. */
    @Test
    void newOriginalRenditionKeepsARevision() throws Exception {
        String topic = "/content/dam/pub/rev.dita";
        dam.put(topic, String.format(TOPIC, "old"));
        dam.processed(topic);
        String updated = String.format(TOPIC, "new");
        // Replacing the original rendition first records a version. The base version's frozen node
        // therefore still holds the "old" content while the live rendition holds the new one.
        publish.createOriginalRenditionFromStream(host.resourceResolver().getResource(topic),
                new ByteArrayInputStream(updated.getBytes(StandardCharsets.UTF_8)), "application/xml");
        session.refresh(true);
        assertEquals(updated, session.getProperty(topic + "/jcr:content/renditions/original/jcr:content/jcr:data").getString());
        Node kept = session.getWorkspace().getVersionManager().getBaseVersion(topic).getFrozenNode();
        assertEquals(String.format(TOPIC, "old"), kept.getProperty("jcr:content/renditions/original/jcr:content/jcr:data").getString());
    }
}
