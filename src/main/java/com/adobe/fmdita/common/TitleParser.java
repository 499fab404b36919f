/*
 * Collects a document's title while SAX streams it: startElement notes the root's title attribute
 * and the first title element, characters appends text only inside that element, and getTitle,
 * called after parsing, falls back to the attribute when the text is blank.
 */
package com.adobe.fmdita.common;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads the title of a DITA document: the text of its first title element, or
 * else the title attribute of its root element.
 */
public class TitleParser extends DefaultHandler {

    private final StringBuilder title = new StringBuilder();
    private String rootTitle;
    private boolean rootSeen;
    /**
     * 0 outside the title, else the nesting depth inside it, so the text of inline children
     * counts: <title>a<b>c</b></title> steps 1, 2, 1, 0, giving "ac".
     */
    private int depthInTitle;
    private boolean titleDone;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (!rootSeen) {
            rootSeen = true;
            rootTitle = attributes.getValue("title");
        }
        if (depthInTitle > 0) {
            depthInTitle++;
        } else if (!titleDone && ("title".equals(qName) || isTitleClass(attributes.getValue("class")))) {
            depthInTitle = 1;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (depthInTitle > 0 && --depthInTitle == 0) {
            titleDone = true;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (depthInTitle > 0) {
            title.append(ch, start, length);
        }
    }

    public String getTitle() {
        String text = title.toString().trim();
        return text.isEmpty() && rootTitle != null ? rootTitle : text;
    }

    private static boolean isTitleClass(String cls) {
        // The surrounding spaces stop a class such as topic/titlealts from matching.
        return cls != null && cls.contains(" topic/title ");
    }
}
