/*
 * Drives the purge jobs on a started host. A scheduled purge set to fire a minute or two ahead
 * must delete old nodes under the exports, PDF temp and replace-all temp folders and keep fresh
 * ones. The Sling job purge must remove the finished and cancelled job nodes of the named queue
 * and leave other queues alone. The finished queue comes from a real reprocessing run, and both
 * waits poll with refresh so saves from other sessions become visible.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.DamFiles;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import host.Host;
import org.junit.jupiter.api.Test;

import javax.jcr.Node;
import javax.jcr.Session;
import java.util.Calendar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PurgeServicesTest {

    @Test
    void scheduledPurgesRemoveExpiredChildrenAndKeepRecentOnesAndSlingJobPurgeRemovesAQueue() throws Exception {
        Calendar at = Calendar.getInstance();
        // Pushes the purge time one minute ahead, or two once past second 30, so at least half a
        // minute remains before it fires; at 10:14:45 the setting becomes 10:16.
        at.add(Calendar.MINUTE, at.get(Calendar.SECOND) > 30 ? 2 : 1);
        DamFiles files = new DamFiles(false, "com.adobe.fmdita.service.ConfigManagerUtilImpl/output.history.purgetime",
                String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        Host host = files.host;
        try {
            Session session = host.resourceResolver().adaptTo(Session.class);
            Calendar old = Calendar.getInstance();
            // Six days back, so these nodes are expected to be purged while their siblings stamped
            // now are kept.
            old.add(Calendar.DATE, -6);
            for (String folder : new String[] {"/var/dxml/exports", "/var/dxml/temp/pdf"}) {
                node(session, folder + "/old").setProperty("jcr:created", old);
                node(session, folder + "/new").setProperty("jcr:created", Calendar.getInstance());
            }
            // Here the creation date sits on a logs.txt child, yet the whole old folder is
            // expected to go.
            node(session, "/var/dxml/temp/replaceall/old/logs.txt").setProperty("jcr:created", old);
            node(session, "/var/dxml/temp/replaceall/new/logs.txt").setProperty("jcr:created", Calendar.getInstance());
            // A cancelled job in the target queue and a finished job in another queue, for the
            // queue-scoped purge below.
            node(session, "/var/eventing/jobs/cancelled/com.adobe.dxml.postprocess/2");
            node(session, "/var/eventing/jobs/finished/other/3");
            session.save();

            // The reprocessing workflow post-processes the upload as a Sling job, which the host keeps as finished.
            String queue = "/var/eventing/jobs/finished/com.adobe.dxml.postprocess";
            files.put("/content/dam/purge/t2.dita", DamFiles.T2);
            files.processed("/content/dam/purge/t2.dita");
            ReProcessAssetHandler.getInstance().startReprocessHandler(session, "/content/dam/purge/t2.dita");
            // Waits at most 10 s (100 polls of 100 ms) for the finished-job node; refresh(false)
            // drops the cached view so each check sees other sessions' saves.
            for (int i = 0; i < 100 && !session.nodeExists(queue); i++) {
                Thread.sleep(100);
                session.refresh(false);
            }
            SlingJobPurgeService jobPurge = host.getService(SlingJobPurgeService.class);
            // A queue name that matches nothing must leave the finished queue in place.
            jobPurge.setQueueName("none");
            jobPurge.purgeFinishedJobs();
            session.refresh(false);
            assertTrue(session.nodeExists(queue));
            jobPurge.setQueueName("com.adobe.dxml.postprocess");
            jobPurge.purgeFinishedJobs();
            jobPurge.purgeCancelledJobs();
            session.refresh(false);
            assertFalse(session.nodeExists(queue));
            assertFalse(session.nodeExists("/var/eventing/jobs/cancelled/com.adobe.dxml.postprocess"));
            assertTrue(session.nodeExists("/var/eventing/jobs/finished/other/3"));

            String[] expired = {"/var/dxml/exports/old", "/var/dxml/temp/pdf/old", "/var/dxml/temp/replaceall/old"};
            // Allows three minutes, more than the one-to-two-minute lead set above, polling each
            // second until all three expired nodes are gone.
            long deadline = System.currentTimeMillis() + 180_000;
            while (System.currentTimeMillis() < deadline && (session.nodeExists(expired[0]) || session.nodeExists(expired[1])
                    || session.nodeExists(expired[2]))) {
                Thread.sleep(1000);
                session.refresh(false);
            }
            for (String path : expired) {
                assertFalse(session.nodeExists(path), path);
                // Each /old path maps to its /new sibling, which must survive the purge.
                assertTrue(session.nodeExists(path.replace("/old", "/new")), path);
            }
        } finally {
            host.stop();
        }
    }

    /**
     * Creates any missing parents as nt:unstructured and leaves saving to the caller.
     */
    private static Node node(Session session, String path) throws Exception {
        return org.apache.jackrabbit.commons.JcrUtils.getOrCreateByPath(path, "nt:unstructured", session);
    }
}
