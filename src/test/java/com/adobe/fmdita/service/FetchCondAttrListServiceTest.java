/*
 * Checks which conditional-attribute list the service returns as config files appear in the
 * repository. With no file it gives the built-in list, then a CSV under the apps config folder,
 * then an XML under libs that outranks that CSV, then an XML under apps that outranks the libs
 * XML. Each step writes through put and then reads through getAttrData on the same session.
 */
package com.adobe.fmdita.service;

import host.Host;
import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.jupiter.api.Test;

import javax.jcr.Session;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FetchCondAttrListServiceTest {

    @Test
    void readsTheShippedListOrTheListFromAppsElseLibsXmlBeforeCsv() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("host.port", "0");
        Host host = Host.start(settings);
        try {
            Session session = host.resourceResolver().adaptTo(Session.class);
            FetchCondAttrListService service = host.getService(FetchCondAttrListService.class);
            // With no config file present, the default list comes back as one comma-separated line
            // ending in a newline.
            assertEquals("audience,platform,product,otherprops,props,deliveryTarget\n", service.getAttrData(session));

            put(session, "/apps/fmdita/config", "condAttrList.csv", "platform,audience\n");
            assertEquals("platform,audience\n", service.getAttrData(session));
            put(session, "/libs/fmdita/config", "condAttrList.xml", "<attributes><attr>product</attr></attributes>");
            assertEquals("<attributes><attr>product</attr></attributes>", service.getAttrData(session));
            put(session, "/apps/fmdita/config", "condAttrList.xml", "<attributes/>");
            assertEquals("<attributes/>", service.getAttrData(session));
        } finally {
            host.stop();
        }
    }

    /**
     * Creates the folder chain as nt:folder where missing and stores the text as a UTF-8 file. It
     * then saves the session so the change is persisted before the next getAttrData call reads it.
     */
    private static void put(Session session, String folder, String name, String text) throws Exception {
        JcrUtils.putFile(JcrUtils.getOrCreateByPath(folder, "nt:folder", session), name, "text/plain",
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        session.save();
    }
}
