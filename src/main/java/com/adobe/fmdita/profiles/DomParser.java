package com.adobe.fmdita.profiles;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * A namespace-aware, non-validating DOM parser that reads DTDs through the given resolver, so the
 * parsed elements carry the DTD's default attributes (their DITA @class among them). One parse at
 * a time: an instance is not shared between threads.
 */
public class DomParser {

    private final DocumentBuilder builder;

    public DomParser(EntityResolver resolver) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        builder = factory.newDocumentBuilder();
        builder.setEntityResolver(resolver);
    }

    /**
     * The handler stays for every later parse with this parser.
     */
    public void setErrorHandler(ErrorHandler handler) {
        builder.setErrorHandler(handler);
    }

    public Document parse(InputStream stream) throws SAXException, IOException {
        return builder.parse(stream);
    }
}
