package com.adobe.fmdita.profiles;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A namespace-aware, non-validating SAX parser that reads DTDs through the given resolver, so the
 * attributes reported for each element include the DTD's defaults (their DITA @class among them).
 * One parse at a time: an instance is not shared between threads.
 */
public class SaxParser {

    private final XMLReader reader;

    public SaxParser(EntityResolver resolver) throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        reader = factory.newSAXParser().getXMLReader();
        reader.setEntityResolver(resolver);
    }

    /**
     * The handler stays for every later parse with this parser.
     */
    public void setContentHandler(ContentHandler handler) {
        reader.setContentHandler(handler);
    }

    /**
     * The handler stays for every later parse with this parser.
     */
    public void setErrorHandler(ErrorHandler handler) {
        reader.setErrorHandler(handler);
    }

    public void parse(InputStream stream) throws SAXException, IOException {
        reader.parse(new InputSource(stream));
    }
}
