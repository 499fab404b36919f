package com.adobe.fmdita.ditacore;

import org.w3c.dom.Element;

/**
 * Helpers on the elements of a DITA document.
 */
public class Utils {

    /**
     * True when the element's DITA @class holds the given tokens in a row, e.g. "map/topicref" or
     * "map/topicref mapgroup-d/topicgroup".
     */
    public static boolean hasClass(Element element, String cls) {
        return (" " + element.getAttribute("class") + " ").contains(" " + cls + " ");
    }
}
