package com.adobe.fmdita.common;

import java.util.Set;

/**
 * Turns the values collected for a conditional attribute into the form stored in the file's
 * metadata: the values joined by ",", as DitaDoc.getAttrValList stores them.
 */
public class AttributeParser {

    public String parseAndGetAttributeList(Set<String> values) {
        return String.join(",", values);
    }
}
