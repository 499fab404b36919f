/*
 * Starts a host, uploads three DITA files and a PNG over HTTP, then checks the ditaFilter
 * predicate service and several FileUtils helpers against the stored nodes. The predicate is
 * expected to accept folders and DITA topics and maps, and to reject other files and nodes below a
 * file. The helpers are checked for an extension test, a semicolon-joined file search and a
 * template flag read from jcr:content.
 */
package com.adobe.fmdita.service;


import com.adobe.fmdita.common.FileUtils;
import host.Host;
import org.apache.commons.collections.Predicate;
import org.junit.jupiter.api.Test;

import javax.jcr.Session;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DitaPathPredicateTest {

    @Test
    void ditaFilterPassesFoldersAndDitaFilesAndFileHelpersGiveTheirResults() throws Exception {
        Properties settings = new Properties();
        // Port 0 lets the host choose a free port, which is read back through host.port().
        settings.setProperty("host.port", "0");
        // No version 1.0: its check-in would race with the property this test sets on an upload.
        settings.setProperty("com.adobe.fmdita.postprocess.PostProcessObservation/version.creation", "false");
        Host host = Host.start(settings);
        try {
            // Every upload sends the same topic markup, so the PNG differs from the others only by
            // its path.
            for (String path : new String[] {"/content/dam/t/a.dita", "/content/dam/t/sub/m.ditamap", "/content/dam/t/sub/b.dita", "/content/dam/t/p.png"}) {
                HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.port() + path))
                        .PUT(HttpRequest.BodyPublishers.ofString("<topic id=\"x\"/>")).build(), HttpResponse.BodyHandlers.ofString());
            }
            Session session = host.resourceResolver().adaptTo(Session.class);
            // refresh(false) drops any pending changes of this session and shows what the uploads
            // saved.
            session.refresh(false);
            Predicate filter = host.getServices(Predicate.class, "(predicate.name=ditaFilter)")[0];
            assertTrue(filter.evaluate(session.getNode("/content/dam/t/a.dita")));
            assertTrue(filter.evaluate(session.getNode("/content/dam/t/sub/m.ditamap")));
            assertTrue(filter.evaluate(session.getNode("/content/dam/t/sub")));
            assertFalse(filter.evaluate(session.getNode("/content/dam/t/p.png")));
            assertFalse(filter.evaluate(session.getNode("/content/dam/t/a.dita/jcr:content")));

            assertTrue(FileUtils.isDitamapOrBookmapExtension("/content/dam/t/b.bookmap"));
            // Only .dita files are found, including those in subfolders, joined with semicolons;
            // the map is left out.
            assertEquals("/content/dam/t/a.dita;/content/dam/t/sub/b.dita",
                    FileUtils.findFilesWithExtension("/content/dam/t", ".dita", null, null, session));
            assertFalse(FileUtils.isDitaTemplate("/content/dam/t/a.dita", session));
            // The property is set without saving, and the same session already reads it back.
            session.getNode("/content/dam/t/a.dita/jcr:content").setProperty("fmdita-dita-template", true);
            assertTrue(FileUtils.isDitaTemplate("/content/dam/t/a.dita", session));
        } finally {
            host.stop();
        }
    }
}
