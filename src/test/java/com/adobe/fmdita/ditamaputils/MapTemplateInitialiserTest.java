/*
 * Builds a tree of templates: a guide map referring to a concept topic and a part submap, the part
 * referring to a task topic, and the concept linking to the task. It then asks the
 * MapTemplateInitialiser service to create a map from the guide template in a new project folder,
 * once without and once with UUID mode. The checks show that the new map takes the title passed in
 * and each dependency takes its template title. They also show that the copies link to one another
 * rather than to the templates, with the topic folder's layout kept below the project folder.
 */
package com.adobe.fmdita.ditamaputils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.fmdita.DamFiles;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.profiles.ProfileCache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class MapTemplateInitialiserTest {

    private static final String TEMPLATES = "/content/dam/dita-templates";
    /**
     * The guide map lives in the maps folder and reaches its topic through ../topics, while the
     * part submap sits beside it.
     */
    private static final String GUIDE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n"
            + "<map><title>Guide</title><topicref href=\"../topics/concept.dita\"/><mapref href=\"part.ditamap\"/></map>";
    private static final String PART = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n"
            + "<map><title>Part</title><topicref href=\"../topics/tasks/task.dita\"/></map>";
    private static final String CONCEPT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n"
            + "<topic id=\"c\"><title>Concept</title><body><p>See <xref href=\"tasks/task.dita\"/>.</p></body></topic>";
    private static final String TASK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n"
            + "<topic id=\"t\"><title>Task</title><body><p>Do it</p></body></topic>";

    /** Uploads a file and marks it as a template with its title, as the template editor leaves it. */
    private static void template(DamFiles dam, Session session, String name, String content, String title) throws Exception {
        String path = TEMPLATES + name;
        dam.put(path, content);
        // The processed state is read before the flags are written below, and the session is
        // refreshed so it sees the file that arrived over HTTP.
        dam.processed(path);
        session.refresh(false);
        Node jcrContent = session.getNode(path + "/jcr:content");
        jcrContent.setProperty("fmdita-dita-template", true);
        jcrContent.setProperty("templateTitle", title);
        session.save();
    }

    private static String title(Session session, String path) throws Exception {
        return new DitaDoc(session.getNode(path)).getTitle();
    }

    /** The files that the file links to (UUID links resolved to their files). */
    private static Set<String> links(Session session, String path) throws Exception {
        // A new id map and a new ProfileCache are passed on each call, so nothing is shared
        // between lookups.
        return LinkManager.getResolvedForwardRefs(session.getNode(path), new HashMap<>(), new ProfileCache(), true);
    }

    /**
     * Builds the expected set so that link comparisons ignore order.
     */
    private static Set<String> links(String... paths) {
        return new HashSet<>(Arrays.asList(paths));
    }

    /** A map template with a sub-map template and topic templates gives a new map, sub-map and topics, linked to each other. */
    @ParameterizedTest(name = "UUID mode {0}")
    @ValueSource(booleans = {false, true})
    void mapWithItsDependencies(boolean uuidMode) throws Exception {
        DamFiles dam = new DamFiles(uuidMode, "com.adobe.fmdita.postprocess.PostProcessObservation/version.creation", "false");
        try (ResourceResolver resolver = dam.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            // Each template title differs from the title inside its file, so the title checks show
            // which of the two a copy received.
            template(dam, session, "/topics/tasks/task.dita", TASK, "Install");
            template(dam, session, "/topics/concept.dita", CONCEPT, "Overview");
            template(dam, session, "/maps/part.ditamap", PART, "Part one");
            template(dam, session, "/maps/guide.ditamap", GUIDE, "Guide");
            // The destination folder has to exist before the service is called.
            session.getRootNode().getNode("content/dam").addNode("proj", "sling:OrderedFolder");
            session.save();

            String map = dam.host.getService(MapTemplateInitialiser.class)
                    .createMapWithDependencies("guide.ditamap", "User guide", "/content/dam/proj", TEMPLATES + "/maps/guide.ditamap", resolver);
            session.refresh(false);
            assertEquals("/content/dam/proj/guide.ditamap", map);
            assertEquals("User guide", title(session, map));
            // Dependencies take their templateTitle: "Part one" rather than "Part", "Overview" and
            // "Install".
            assertEquals("Part one", title(session, "/content/dam/proj/part.ditamap"));
            assertEquals("Overview", title(session, "/content/dam/proj/concept.dita"));
            // ../topics/concept.dita lands directly in the project folder, while tasks/task.dita
            // keeps its subfolder.
            assertEquals("Install", title(session, "/content/dam/proj/tasks/task.dita"));
            // The new guide links to the new concept and part, so its references were redirected
            // to the copies rather than to the templates.
            assertEquals(links("/content/dam/proj/concept.dita", "/content/dam/proj/part.ditamap"), links(session, map));
            assertEquals(links("/content/dam/proj/tasks/task.dita"), links(session, "/content/dam/proj/part.ditamap"));
            assertEquals(links("/content/dam/proj/tasks/task.dita"), links(session, "/content/dam/proj/concept.dita"));
        } finally {
            // Each parameter run starts its own host, so it is stopped here regardless of the
            // outcome.
            dam.host.stop();
        }
    }
}
