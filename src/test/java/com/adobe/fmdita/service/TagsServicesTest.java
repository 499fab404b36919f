/*
 * Creates a tag tree from a JSON request through one service and reads it back through another,
 * checking the generated tag IDs and the title paths they map to.
 */
package com.adobe.fmdita.service;

import com.adobe.dxml.common.dto.ApiTagRequest;
import com.day.cq.tagging.TagManager;
import com.google.gson.Gson;
import host.Host;
import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TagsServicesTest {

    @Test
    void createdTagTreeIsListedWithTitlePaths() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("host.port", "0");
        Host host = Host.start(settings);
        try (ResourceResolver resolver = host.newResolver()) {
            ApiTagRequest request = new Gson().fromJson(
                    "{\"site\":\"My Site\",\"tagGroup\":{\"OS Type\":[\"Win 10\",\"Linux\"]}}", ApiTagRequest.class);
            host.getService(DoxTagService.class).createOrUpdateTags(resolver, request);

            Map<String, String> tags = host.getService(TagsService.class).fetchAllTags(resolver.adaptTo(TagManager.class));
            // IDs are lowercased with spaces turned into hyphens, and a global level is added
            // under the namespace. The key list is compared in order, so the returned map must
            // iterate from the namespace down to the leaves in creation order.
            assertEquals(Arrays.asList("my-site:", "my-site:global", "my-site:global/os-type", "my-site:global/os-type/win-10",
                    "my-site:global/os-type/linux"), Arrays.asList(tags.keySet().toArray()));
            assertEquals("My Site:Global/OS Type/Win 10", tags.get("my-site:global/os-type/win-10"));
        } finally {
            host.stop();
        }
    }
}
