/*
 * Checks that parsers taken from a ProfileCache read DITA maps, bookmaps and topics with the class
 * and other default attributes that their DTDs declare, found through the profile's catalog. One
 * DOM parser is reused for several documents, and the SAX parser hands the same defaults to a
 * handler that collects each element's class. A second test calls the catalog resolver directly,
 * mapping public and system ids to files under dita-schema and giving null for ids it does not
 * know.
 */
package com.adobe.fmdita.profiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class ProfileCacheTest {

    /**
     * Wraps the markup as UTF-8 bytes, so each parse reads a fresh stream.
     */
    private static InputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String classOf(Document doc, String xpath) throws Exception {
        // Returns the class attribute of the first node the XPath selects; a path that matches
        // nothing makes evaluate return null, and getAttribute then throws.
        return ((Element) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODE)).getAttribute("class");
    }

    @Test
    void parsersFillInClassDefaultsThroughTheCatalog() throws Exception {
        ProfileCache cache = new ProfileCache();
        DomParser dom = cache.getDomParserFromPath("/content/dam/m.ditamap", null);

        Document map = dom.parse(xml("<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">"
                + "<map><title>M</title><topicref href=\"t.dita\"/><mapref href=\"sub.ditamap\"/>"
                + "<keydef keys=\"k\" href=\"t.dita\"/></map>"));
        // Neither element carries a class in the markup, so these values can only come from the
        // DTD defaults; the trailing space is part of the value.
        assertEquals("- map/topicref ", classOf(map, "/map/topicref"));
        assertEquals("- topic/title ", classOf(map, "/map/title"));
        // The nested map is found by its class and its default format; the keydef stays out of the TOC.
        assertEquals("sub.ditamap", XPathFactory.newInstance().newXPath().evaluate(
                "//*[contains(@class, 'map/topicref') and @format='ditamap']/@href", map));
        assertEquals("resource-only", ((Element) map.getElementsByTagName("keydef").item(0)).getAttribute("processing-role"));

        Document sub = dom.parse(xml("<!DOCTYPE bookmap PUBLIC \"-//OASIS//DTD DITA BookMap//EN\" \"bookmap.dtd\">"
                + "<bookmap><booktitle><mainbooktitle>B</mainbooktitle></booktitle><chapter href=\"t.dita\"/></bookmap>"));
        // A bookmap specialization keeps the base class first and appends its own token, so
        // chapter reads map/topicref and then bookmap/chapter.
        assertEquals("- topic/ph bookmap/mainbooktitle ", classOf(sub, "//mainbooktitle"));
        assertEquals("- map/topicref bookmap/chapter ", classOf(sub, "//chapter"));

        // SAX sees the defaults too.
        StringBuilder classes = new StringBuilder();
        SaxParser sax = cache.getSaxParserFromPath("/content/dam/t.dita", null);
        sax.setContentHandler(new DefaultHandler() {
            @Override
            public void startElement(String uri, String local, String qName, Attributes atts) {
                // A missing class arrives as null, which StringBuilder appends as the text null.
                classes.append(atts.getValue("class")).append('|');
            }
        });
        sax.parse(xml("<!DOCTYPE concept PUBLIC \"-//OASIS//DTD DITA Concept//EN\" \"concept.dtd\">"
                + "<concept id=\"c\"><title>T</title><conbody/></concept>"));
        assertEquals("- topic/topic concept/concept |- topic/title |null|", classes.toString());

        // No DOCTYPE, or one the catalog does not know, parses without defaults and without fetching it.
        assertEquals("", dom.parse(xml("<topic><title>T</title></topic>")).getDocumentElement().getAttribute("class"));
        // The reserved .invalid host cannot resolve, so this parse succeeds only if the DTD is
        // never fetched.
        assertEquals("", dom.parse(xml("<!DOCTYPE topic PUBLIC \"-//X//DTD Unknown//EN\" \"http://unknown.invalid/unknown.dtd\">"
                + "<topic/>")).getDocumentElement().getAttribute("class"));
    }

    @Test
    void catalogResolvesPublicAndSystemIds() throws Exception {
        CatalogResolver resolver = ProfileService.getProfileByPath("/content/dam/t.dita").schema.getResolver();
        String topic = resolver.resolveURI("-//OASIS//DTD DITA Topic//EN", "topic.dtd");
        assertTrue(topic.endsWith("/dita-schema/topic.dtd"), topic);
        try (InputStream in = new URL(topic).openStream()) {
            // read returns -1 at the end of the stream, so a positive first byte shows that the
            // resolved URL points at content.
            assertTrue(in.read() > 0);
        }
        assertTrue(resolver.resolveURI(null, "subjectScheme.dtd").endsWith("/dita-schema/subjectScheme.dtd"));
        assertNull(resolver.resolveURI("-//X//DTD Unknown//EN", "unknown.dtd"));
    }
}
