/*
 * Exercises several helper services on one host started with the eds setting on. It covers
 * template installation for konnect, batch processing with an early stop and per-batch callbacks,
 * node-batch processing with a save state, and file-name pattern resolution that mixes a
 * registered resolver with metadata lookups. One list records every callback in order, so the call
 * sequence itself is asserted.
 */
package com.adobe.fmdita.service;

import com.adobe.aem.guides.service.KonnectResInstallService;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.patternresolver.ContextKeys;
import com.adobe.fmdita.patternresolver.ResolverRegistry;
import host.Host;
import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.jupiter.api.Test;

import javax.jcr.Session;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceHelpersTest {

    @Test
    void konnectBatchesAndPatternsGiveTheirResults() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("host.port", "0");
        settings.setProperty("com.adobe.fmdita.service.ConfigManagerUtilImpl/guides.use.eds", "true");
        Host host = Host.start(settings);
        try {
            Session session = host.resourceResolver().adaptTo(Session.class);
            // With the eds setting on, the outputs folder must already exist right after start.
            assertTrue(session.nodeExists("/content/dam/konnect-outputs"));
            JcrUtils.getOrCreateByPath("/content/dam/project", "sling:Folder", session);
            session.save();
            KonnectResInstallService konnect = host.getService(KonnectResInstallService.class);
            konnect.setupDefaultTemplates(session, "/content/dam/project");
            assertTrue(session.nodeExists("/content/dam/project/konnect"));
            assertFalse(konnect.copyTemplateResources(session, "/content/dam/project"));

            BatchProcess batches = host.getService(BatchProcess.class);
            List<Object> seen = new ArrayList<>();
            // Batch size 2 over 1 to 5: items 1 and 2 run, then afterBatch(2), then item 3 passes
            // and item 4 returns false. The run stops there, so afterBatch is not called again,
            // item 5 is never seen and the result is false.
            assertFalse(batches.runBatchJob(Arrays.asList(1, 2, 3, 4, 5), new BatchOperation<Integer>() {
                public boolean processItem(Integer item) {
                    seen.add(item);
                    return item < 4;
                }

                public boolean afterBatch(int index) {
                    seen.add("after " + index);
                    return true;
                }
            }, 2));
            assertEquals(Arrays.asList(1, 2, "after 2", 3, 4), seen);
            List<String> names = Arrays.asList("a", "b", "c");
            // Three names in batches of 2; the lambda appends each batch's names and returns true,
            // so the overall result is true.
            assertTrue(batches.processNodeBatchAndSave(names, batch -> {
                batch.forEach(name -> seen.add(name));
                return true;
            }, 2, new State(session)));
            // Indices 5 to 7 follow the five entries left by the first batch run.
            assertEquals(Arrays.asList("a", "b", "c"), seen.subList(5, 8));

            JcrUtils.getOrCreateByPath("/content/dam/t/m.ditamap/jcr:content/metadata", "nt:unstructured", session)
                    .setProperty("author", "R/D");
            session.save();
            ResolverRegistry registry = ResolverRegistry.defaultInstance();
            registry.register("${title}", (context, pattern) -> context.get(ContextKeys.TITLE));
            Map<String, String> context = new HashMap<>();
            context.put(ContextKeys.SOURCEPATH, "/content/dam/t/m.ditamap");
            context.put(ContextKeys.TITLE, "Guide");
            // title comes from the registered resolver and author from the metadata under the map
            // at SOURCEPATH, with its slash turned into an underscore. The unknown key resolves to
            // empty text, leaving only its hyphen: Guide-R_D-.pdf.
            assertEquals("Guide-R_D-.pdf", registry.resolve("${title}-${author}-${unknown}.pdf", context, session));
        } finally {
            host.stop();
        }
    }
}
