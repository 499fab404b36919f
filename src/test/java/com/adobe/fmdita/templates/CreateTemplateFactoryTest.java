/*
 * Creates topics from a DITA topic template through the factory's topic creator, on a host with
 * version creation turned off, in both path and UUID mode. The template is uploaded, awaited until
 * processed and then flagged on its jcr:content. The creator copies its body under each new title;
 * in UUID mode the new topic is also checked for its own UUID, post-processing stamp and metadata.
 */
package com.adobe.fmdita.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.DamFiles;
import com.adobe.fmdita.common.AssetType;
import com.google.gson.JsonObject;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CreateTemplateFactoryTest {

    private static final String TEMPLATE = "/content/dam/dita-templates/topics/concept.dita";
    private static final String TOPIC = "/content/dam/proj/intro.dita";

    /**
     * A topic from a topic template has the template's content under the given title. Out of UUID
     * mode a second one asked to be unique goes beside the first; in UUID mode the creation chain
     * post-processes it with its own UUID.
     */
    @ParameterizedTest(name = "UUID mode {0}")
    @ValueSource(booleans = {false, true})
    void topicFromTemplate(boolean uuidMode) throws Exception {
        DamFiles dam = new DamFiles(uuidMode, "com.adobe.fmdita.postprocess.PostProcessObservation/version.creation", "false");
        try (ResourceResolver resolver = dam.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            dam.put(TEMPLATE, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n"
                    + "<topic id=\"c\"><title>Concept</title><body><p>Template text</p></body></topic>");
            dam.processed(TEMPLATE);
            // refresh(false) discards this session's cached view, so the flag is set on the node
            // as post-processing left it.
            session.refresh(false);
            session.getNode(TEMPLATE + "/jcr:content").setProperty("fmdita-dita-template", true);
            session.save();

            ICreateTemplate creator = dam.host.getService(CreateTemplateFactory.class).getInstance(AssetType.TOPIC);
            // With unique creation on, a second create at the same path picks a new name instead
            // of replacing the first topic.
            creator.setCreateUnique(true);
            creator.create(session, "Installing", TOPIC, TEMPLATE, resolver, false);
            assertTrue(dam.get(TOPIC).contains("<title>Installing</title><body><p>Template text</p></body>"), dam.get(TOPIC));
            if (!uuidMode) {
                creator.create(session, "Upgrading", TOPIC, TEMPLATE, resolver, false);
                // The second topic lands beside the first, with _1 added before the extension.
                String second = dam.get("/content/dam/proj/intro_1.dita");
                assertTrue(second.contains("<title>Upgrading</title><body><p>Template text</p></body>"), second);
                return;
            }
            JsonObject content = dam.json(TOPIC).getAsJsonObject("jcr:content");
            // The fourth pipe-separated field of the post-processing stamp must read 13.
            assertEquals("13", content.get("fmPostProcessedAt").getAsString().split("\\|")[3]);
            // The new topic must not carry over the template's fmUuid.
            assertNotEquals(dam.json(TEMPLATE).getAsJsonObject("jcr:content").get("fmUuid"), content.get("fmUuid"));
            // The new UUID is also written into the topic file as an id attribute.
            assertTrue(dam.get(TOPIC).contains("id=\"" + content.get("fmUuid").getAsString() + "\""), dam.get(TOPIC));
            assertEquals("Installing", content.getAsJsonObject("metadata").get("dc:title").getAsString());
            assertEquals("Draft", content.getAsJsonObject("metadata").get("docstate").getAsString());
        } finally {
            dam.host.stop();
        }
    }
}
