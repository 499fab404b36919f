/*
 * Exercises the static MapUtilities helpers on a map uploaded to an embedded host, once without
 * and once with UUID mode. After post-processing has written the map's metadata, the test adds a
 * condition preset and two baselines under that metadata through the session. It then reads back
 * the baseline and preset lists, the preset's ditaval path and an output preset title. Finally it
 * creates maps from the blank map template, once beside the uploaded map and once in the template
 * folder itself.
 */
package com.adobe.fmdita.ditamaputils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.DamFiles;
import com.adobe.fmdita.conditionpreset.ConditionPreset;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class MapUtilitiesTest {

    private static final String MAP = "/content/dam/mu/m.ditamap";

    /**
     * Keys and values alternate; an odd number of arguments would index past the end of the array.
     */
    private static HashMap<String, String> entry(String... keysAndValues) {
        HashMap<String, String> entry = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            entry.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return entry;
    }

    /** A map's baselines, condition presets with their ditaval, a preset's title, and a new map from the blank map template beside it and a new map template. */
    @ParameterizedTest(name = "UUID mode {0}")
    @ValueSource(booleans = {false, true})
    void mapUtilities(boolean uuidMode) throws Exception {
        DamFiles dam = new DamFiles(uuidMode, "com.adobe.fmdita.postprocess.PostProcessObservation/version.creation", "false");
        try (ResourceResolver resolver = dam.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            dam.put(MAP, DamFiles.SUB_MAP);
            // Polls at most 300 times at 100 ms, about 30 s, until post-processing has created the
            // named output "custom" under the map's metadata.
            for (int i = 0; i < 300 && dam.json(MAP + "/jcr:content/metadata/namedoutputs/custom") == null; i++) {
                Thread.sleep(100);
            }
            session.refresh(false);
            Node metadata = session.getNode(MAP + "/jcr:content/metadata");
            // createPath also creates the intermediate conditionpresets node.
            Node cpNode = JcrUtil.createPath(metadata.getPath() + "/conditionpresets/cp1", "nt:unstructured", session);
            ConditionPreset preset = new ConditionPreset();
            preset.cpName = "cp1";
            preset.cpTitle = "Linux only";
            // A ditaval rule that excludes platform="windows".
            preset.ditaVal.add(entry("att", "platform", "val", "windows", "action", "exclude"));
            // saveToNode reports success; the ditaval it writes is the dval.ditaval under the
            // preset node, as the later lookup shows.
            assertTrue(preset.saveToNode(cpNode, session, resolver));
            Node baselines = metadata.addNode("baselines", "nt:unstructured");
            Node release = baselines.addNode("r1", "nt:unstructured");
            release.setProperty("fmdita-baselineTitle", "Release 1");
            release.setProperty("baselineObj", session.getValueFactory().createBinary(
                    new ByteArrayInputStream("{\"topics\":[]}".getBytes(StandardCharsets.UTF_8))));
            // This baseline has no title and an empty object, and it is missing from the expected
            // list, which holds only r1.
            baselines.addNode("empty", "nt:unstructured").setProperty("baselineObj",
                    session.getValueFactory().createBinary(new ByteArrayInputStream(new byte[0])));
            session.save();

            // r1 is listed with its title and the type "static".
            assertEquals(Collections.singletonList(entry("name", "r1", "title", "Release 1", "type", "static")),
                    MapUtilities.getBaselineList(session, MAP));
            assertEquals(Collections.singletonList(entry("name", "cp1", "title", "Linux only")),
                    MapUtilities.getConditionalPresetList(session, MAP));
            assertEquals(cpNode.getPath() + "/dval.ditaval", MapUtilities.getDitavalFromConditionalPreset(session, MAP, "cp1"));
            // In UUID mode the preset title is looked up by the map's fmUuid; otherwise by its
            // path.
            String id = uuidMode ? session.getProperty(MAP + "/jcr:content/fmUuid").getString() : MAP;
            // The "pdf" preset exists without being added here, and its title is "PDF".
            assertEquals("PDF", MapUtilities.getPresetTitle(session, id, "pdf"));

            // m.ditamap already exists in the folder, so the new map is named m_1.ditamap in path
            // mode and gets a GUID-based name in UUID mode.
            String made = MapUtilities.createMapWithoutDependencies("", "m", "/content/dam/mu",
                    TemplatesConfig.getMapLocation() + "/map.ditamap", session, resolver, true);
            assertTrue(made.matches(uuidMode ? "/content/dam/mu/GUID-[-0-9a-f]+\\.ditamap" : "/content/dam/mu/m_1\\.ditamap"), made);
            assertEquals("m", new DitaDoc(session.getNode(made)).getTitle());
            // A map made in the templates' maps folder is a map template, with the blank map's thumbnail.
            String template = MapUtilities.createMapWithoutDependencies("", "My maps", TemplatesConfig.getMapLocation(),
                    TemplatesConfig.getMapLocation() + "/map.ditamap", session, resolver, true);
            // The title passed in is stored as the template's templateTitle.
            assertEquals("My maps", session.getProperty(template + "/jcr:content/templateTitle").getString());
            assertTrue(session.nodeExists(template + "/thumbnail/jcr:content"));
        } finally {
            dam.host.stop();
        }
    }
}
