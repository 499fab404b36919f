/*
 * Parses DITA XML with a DomParser that a ProfileCache supplies for the base path. References are
 * rewritten by running a DOMQueryTraverser with a DOMConverter built around the current
 * ReferenceVisitor. The four conversion methods combine optional parsing and serialization around
 * that one traversal. The base path acts as the source that relative references resolve against.
 * setConverter and setErrorHandler change shared state, which affects every later call.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.DOMVisitor;
import com.adobe.fmdita.uuid.DitaDocumentConverter;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;

import java.io.InputStream;

import javax.jcr.Session;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;

public class DefaultDitaDocumentConverter implements DitaDocumentConverter {

    /**
     * Always kept paired with visitor, which wraps it. Change both together through setConverter.
     */
    private ReferenceVisitor<Reference> converter;

    private final ProfileCache cache;

    private final DOMQueryTraverser traverser;

    private DOMVisitor visitor;

    private final Session session;

    /**
     * Reused whenever setConverter rebuilds the visitor, so a factory given to the constructor
     * survives converter changes.
     */
    private ReferenceFactory factory;

    public DefaultDitaDocumentConverter(ProfileCache cache,
                                        ReferenceVisitor<Reference> converter, Session session) {
        this.cache = cache;
        this.traverser = new DOMQueryTraverser();
        this.session = session;
        this.converter = converter;
        this.factory = ReferenceFactory.getInstance();
        visitor = new DOMConverter(converter, factory);

    }

    public DefaultDitaDocumentConverter(ProfileCache cache, ReferenceVisitor<Reference> converter, ReferenceFactory factory, Session session) {
        this.cache = cache;
        this.traverser = new DOMQueryTraverser();
        this.session = session;
        this.converter = converter;
        this.factory = factory;
        visitor = new DOMConverter(converter, factory);
    }

    /**
     * The parser is looked up on each call by basePath and session. The error handler is applied
     * only when one has been set, so it must be set before parsing to take effect. Subclasses can
     * override this method.
     */
    protected Document getDocument(String basePath, InputStream stream) throws ApplicationException {
        try {
            final DomParser parser = cache.getDomParserFromPath(basePath, session);
            if (handler != null) {
                parser.setErrorHandler(handler);
            }
            return parser.parse(stream);

        } catch (Exception e) {
            throw new ApplicationException("Failed to get document", e);
        }
    }

    @Override
    public Document stream2doc(String basePath, InputStream stream)
            throws ApplicationException {

        try {
            final Document doc = getDocument(basePath, stream);

            // The parsed document is modified in place before it is returned.
            traverser.traverse(doc, basePath, visitor);
            return doc;
        } catch (Exception e) {
            throw new ApplicationException("Failed to execute stream2doc", e);
        }

    }

    @Override
    public void setConverter(ReferenceVisitor<Reference> converter) {
        this.converter = converter;
        // The visitor is rebuilt, because the old DOMConverter still holds the previous converter.
        visitor = new DOMConverter(converter, factory);
    }

    @Override
    public ReferenceVisitor<Reference> getConverter() {
        return this.converter;
    }

    @Override
    public InputStream doc2stream(String basePath, Document doc)
            throws ApplicationException {

        try {
            // The caller's document is modified in place before serialization.
            traverser.traverse(doc, basePath, visitor);
            return UuidUtils.serialize(doc);
        } catch (Exception e) {
            throw new ApplicationException("Failed to execute doc2stream", e);
        }
    }

    @Override
    public Document doc2doc(String basePath, Document doc)
            throws ApplicationException {

        try {
            // Returns the same instance it received, now with its references rewritten.
            traverser.traverse(doc, basePath, visitor);
            return doc;
        } catch (Exception e) {
            throw new ApplicationException("Failed to execute doc2doc", e);
        }
    }

    @Override
    public InputStream stream2stream(String basePath, InputStream stream)
            throws ApplicationException {

        try {
            Document doc = getDocument(basePath, stream);
            traverser.traverse(doc, basePath, visitor);
            return UuidUtils.serialize(doc);
        } catch (Exception e) {
            throw new ApplicationException("Failed to execute stream2stream", e);
        }
    }

    /**
     * Null by default, in which case the parser keeps its own error handling.
     */
    private ErrorHandler handler;

    @Override
    public void setErrorHandler(ErrorHandler handler) {
        this.handler = handler;
    }

}
