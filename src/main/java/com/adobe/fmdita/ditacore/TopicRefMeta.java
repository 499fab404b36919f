package com.adobe.fmdita.ditacore;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The metadata of a topicref (its topicmeta element). navTitle is the text of its navtitle, or
 * null when it has none.
 */
public class TopicRefMeta {

    public String navTitle;

    public TopicRefMeta(Element topicmeta) {
        NodeList children = topicmeta.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && Utils.hasClass((Element) child, "topic/navtitle")) {
                navTitle = child.getTextContent();
                break;
            }
        }
    }
}
