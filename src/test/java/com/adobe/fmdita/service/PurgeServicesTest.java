package com.adobe.fmdita.service;

import host.Host;
import org.junit.jupiter.api.Test;

import javax.jcr.Node;
import javax.jcr.Session;
import java.util.Calendar;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PurgeServicesTest {

    @Test
    void scheduledPurgesRemoveExpiredChildrenAndKeepRecentOnesAndSlingJobPurgeRemovesAQueue() throws Exception {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, at.get(Calendar.SECOND) > 30 ? 2 : 1);
        Properties settings = new Properties();
        settings.setProperty("host.port", "0");
        settings.setProperty("com.adobe.fmdita.service.ConfigManagerUtilImpl/output.history.purgetime",
                String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        Host host = Host.start(settings);
        try {
            Session session = host.resourceResolver().adaptTo(Session.class);
            Calendar old = Calendar.getInstance();
            old.add(Calendar.DATE, -6);
            for (String folder : new String[] {"/var/dxml/exports", "/var/dxml/temp/pdf"}) {
                node(session, folder + "/old").setProperty("jcr:created", old);
                node(session, folder + "/new").setProperty("jcr:created", Calendar.getInstance());
            }
            node(session, "/var/dxml/temp/replaceall/old/logs.txt").setProperty("jcr:created", old);
            node(session, "/var/dxml/temp/replaceall/new/logs.txt").setProperty("jcr:created", Calendar.getInstance());
            node(session, "/var/eventing/jobs/finished/q/1");
            node(session, "/var/eventing/jobs/cancelled/q/2");
            node(session, "/var/eventing/jobs/finished/other/3");
            session.save();

            SlingJobPurgeService jobPurge = host.getService(SlingJobPurgeService.class);
            jobPurge.setQueueName("q");
            jobPurge.purgeFinishedJobs();
            jobPurge.purgeCancelledJobs();
            session.refresh(false);
            assertFalse(session.nodeExists("/var/eventing/jobs/finished/q"));
            assertFalse(session.nodeExists("/var/eventing/jobs/cancelled/q"));
            assertTrue(session.nodeExists("/var/eventing/jobs/finished/other/3"));

            String[] expired = {"/var/dxml/exports/old", "/var/dxml/temp/pdf/old", "/var/dxml/temp/replaceall/old"};
            long deadline = System.currentTimeMillis() + 180_000;
            while (System.currentTimeMillis() < deadline && (session.nodeExists(expired[0]) || session.nodeExists(expired[1])
                    || session.nodeExists(expired[2]))) {
                Thread.sleep(1000);
                session.refresh(false);
            }
            for (String path : expired) {
                assertFalse(session.nodeExists(path), path);
                assertTrue(session.nodeExists(path.replace("/old", "/new")), path);
            }
        } finally {
            host.stop();
        }
    }

    private static Node node(Session session, String path) throws Exception {
        return org.apache.jackrabbit.commons.JcrUtils.getOrCreateByPath(path, "nt:unstructured", session);
    }
}
