/*
 * Repeats the path-mode reference lookups and link fixing with files that link by UUID. It reuses
 * that class's static helpers by pointing its shared files field at a UUID-mode host, so the
 * helpers upload, wait and query against this host. The field must be set before any test runs,
 * and the host is stopped after all of them.
 */
package com.adobe.fmdita.versioncontext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.DamFiles;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * References and link fixing in UUID mode, where files link by UUID.
 */
class UuidVersionJobsTest {

    @BeforeAll
    static void start() throws Exception {
        // The helpers read this static field, so it is replaced here rather than held in a field
        // of this class.
        VersionJobsTest.files = new DamFiles(true);
    }

    @AfterAll
    static void stop() {
        VersionJobsTest.files.host.stop();
    }

    @Test
    void referencesByUuid() throws Exception {
        String f = "/content/dam/uuidrefs";
        VersionJobsTest.uploadVersioned(f);
        String t1 = f + "/topics/t1.dita", map = f + "/map.ditamap";
        List<String> links = Arrays.asList(f + "/topics/t2.dita", f + "/topics/img.png");
        List<String> mapLinks = Arrays.asList(t1, f + "/sub.ditamap", f + "/topics/img.png");
        // The servlet still answers with paths. t1's list repeats a linked file once per link,
        // hence distinct, while the map's list is compared as it comes.
        Map<?, ?> working = VersionJobsTest.references("[\"" + t1 + "\",\"" + map + "\"]");
        assertEquals(links, VersionJobsTest.distinct(working.get(t1)));
        assertEquals(mapLinks, working.get(map));
        // Version lookups pass each path paired with a version name, plus the extra version=true
        // field.
        Map<?, ?> version = VersionJobsTest.references("[{\"" + t1 + "\":\"1.0\"},{\"" + map + "\":\"1.0\"}]", "version", "true");
        assertEquals(links, VersionJobsTest.distinct(version.get(t1)));
        assertEquals(mapLinks, version.get(map));
    }

    @Test
    void fixLinksByUuid() throws Exception {
        DamFiles files = VersionJobsTest.files;
        String f = "/content/dam/uuidfix";
        files.uploadSamples(f);
        // Copies of the map and t1 under a new folder are uploaded as new files, so the copied
        // topic gets a UUID of its own, read below.
        files.put("/content/dam/uuidfixed/new.ditamap", files.get(f + "/map.ditamap"));
        files.put("/content/dam/uuidfixed/one.dita", files.get(f + "/topics/t1.dita"));
        VersionJobsTest.settled("/content/dam/uuidfixed/new.ditamap", "/content/dam/uuidfixed/one.dita");
        String one = files.processed("/content/dam/uuidfixed/one.dita").get("fmUuid").getAsString();
        try (ResourceResolver resolver = files.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            // Sources and destinations are given in UUID-with-extension form and matched by
            // position.
            String[] src = {UuidUtils.getUUIDWithExtension(f + "/map.ditamap", session), UuidUtils.getUUIDWithExtension(f + "/topics/t1.dita", session)};
            String[] dest = {UuidUtils.getUUIDWithExtension("/content/dam/uuidfixed/new.ditamap", session), one + ".dita"};
            files.host.getService(LinkManager.class).fixLinks(src[0], src, dest, "", false, true, new HashSet<>(), true);
        }
        String copy = files.get("/content/dam/uuidfixed/new.ditamap");
        // The copy's topicref now holds the new topic's UUID, while the mapref to sub, which has
        // no mapping, keeps sub's UUID.
        assertTrue(copy.contains("<topicref href=\"" + one + ".dita\""), copy);
        assertTrue(copy.contains("<mapref href=\"" + files.processed(f + "/sub.ditamap").get("fmUuid").getAsString() + ".ditamap\""), copy);
    }
}
