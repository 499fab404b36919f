/*
 * Exports a DITA map through ExportDitamapService on a running host and checks the whole job
 * cycle. After three uploads, the test creates an export job and polls its status until it leaves
 * INPROGRESS. It then opens the zip stored at the reported path and compares its entry names. It
 * also finds the task created for the zip and checks where its notification redirects, both before
 * and after the zip is removed.
 */
package com.adobe.fmdita.service;


import com.google.gson.Gson;
import com.google.gson.JsonObject;
import host.Host;
import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.Test;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExportDitamapServiceTest {

    @Test
    void exportJobWritesTheZipOfTheMapAndItsTopicsAndItsTask() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("host.port", "0");
        Host host = Host.start(settings);
        try (ResourceResolver resolver = host.newResolver()) {
            put(host, "/content/dam/t/a.dita", "<topic id=\"a\"><title>A</title></topic>");
            put(host, "/content/dam/t/topics/b.dita", "<topic id=\"b\"><title>B</title></topic>");
            // The external topicref points outside the repository and must not end up in the zip.
            put(host, "/content/dam/t/m.ditamap", "<?xml version=\"1.0\"?><!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\"><map><title>M</title><topicref href=\"a.dita\"/>"
                    + "<topicref href=\"topics/b.dita\"/><topicref href=\"http://example.org\" scope=\"external\"/></map>");
            Session session = resolver.adaptTo(Session.class);
            ExportDitamapService service = host.getService(ExportDitamapService.class);
            String jobId = json(service.createExportJob("/content/dam/t/m.ditamap", null, null, "admin")).get("jobId").getAsString();

            JsonObject status = json(service.getExportJobStatus(jobId, session));
            // Polls at most 120 times at 500 ms, about a minute, before the final assertion
            // decides.
            for (int i = 0; i < 120 && "INPROGRESS".equals(status.get("status").getAsString()); i++) {
                Thread.sleep(500);
                // Refreshing lets this session see any status the job has saved since the last
                // read.
                session.refresh(false);
                status = json(service.getExportJobStatus(jobId, session));
            }
            assertEquals("SUCCEED", status.get("status").getAsString());
            String zip = status.get("filePath").getAsString();
            List<String> entries = new ArrayList<>();
            try (InputStream in = session.getNode(zip).getProperty("jcr:content/jcr:data").getBinary().getStream();
                 ZipInputStream zin = new ZipInputStream(in)) {
                for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry()) {
                    entries.add(entry.getName());
                }
            }
            // Entry names are relative to /content/dam, with the map first and then its topics in
            // topicref order.
            assertEquals(Arrays.asList("t/m.ditamap", "t/a.dita", "t/topics/b.dita"), entries);
            // An unknown job id is reported as MISSING rather than as an error.
            assertEquals("MISSING", json(service.getExportJobStatus("no-such-job", session)).get("status").getAsString());

            String taskId = null;
            for (NodeIterator it = session.getNode("/var/taskmanagement/tasks").getNodes(); it.hasNext(); ) {
                Node task = it.nextNode();
                // Keeps the name of the task whose content path is the zip; if none matches,
                // taskId stays null.
                taskId = zip.equals(task.getProperty("contentPath").getString()) ? task.getName() : taskId;
            }
            assertEquals(zip, service.getNotificationRedirectionURI(taskId, resolver));
            session.getNode(zip).remove();
            session.save();
            // Once the zip is gone, the redirect falls back to the inbox page of the task.
            assertEquals("/libs/cq/inbox/content/inbox/details/task.html?item=" + taskId, service.getNotificationRedirectionURI(taskId, resolver));
        } finally {
            host.stop();
        }
    }

    private static JsonObject json(Object dto) {
        // Serializes the returned object with Gson so that its fields can be read by name,
        // whatever its class.
        return new Gson().toJsonTree(dto).getAsJsonObject();
    }

    private static void put(Host host, String path, String xml) throws Exception {
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.port() + path))
                .PUT(HttpRequest.BodyPublishers.ofString(xml)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
