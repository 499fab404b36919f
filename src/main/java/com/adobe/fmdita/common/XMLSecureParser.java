/*
 * Builds DOM parser factories that resolve no external entities or external DTDs. getSecureParser
 * starts from getSecureParserNonValidating and adds one more feature, so both share the same base
 * settings, and every feature goes through setFeature.
 */
package com.adobe.fmdita.common;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * DOM parser factories that resolve no external entities (XXE-safe).
 */
public class XMLSecureParser {

    /** Rejects documents that declare a DOCTYPE. */
    public static DocumentBuilderFactory getSecureParser() {
        DocumentBuilderFactory factory = getSecureParserNonValidating();
        // With this feature, any document that contains a DOCTYPE fails to parse.
        setFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory;
    }

    /** Accepts a DOCTYPE but neither loads its DTD nor validates against it. */
    public static DocumentBuilderFactory getSecureParserNonValidating() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        setFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setValidating(false);
        factory.setXIncludeAware(false);
        // Entity references stay as reference nodes instead of being replaced by their content.
        factory.setExpandEntityReferences(false);
        return factory;
    }

    private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            // An unsupported feature throws instead of being skipped, so a factory is returned
            // only with every feature applied.
            throw new IllegalStateException("XML parser does not support " + feature, e);
        }
    }
}
