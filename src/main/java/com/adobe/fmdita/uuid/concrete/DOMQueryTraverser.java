/*
 * Selects elements from a Document with an XPath expression and passes each one to a DOMVisitor.
 * Along with the element it passes the source path and the document's input encoding. By default
 * the expression matches elements carrying href, conref or conrefend, and elements with a data
 * attribute whose class contains "topic/object".
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.DOMVisitor;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DOMQueryTraverser {

    private final XPath xPathQuery = XPathFactory.newInstance().newXPath();
    private String expression = "//*[@href or @conref or @conrefend]|//*[@data and contains(@class,'topic/object')]";

    public DOMQueryTraverser() {
    }

    /**
     * Replaces the default expression. The query must select elements only, because every match is
     * cast to Element.
     */
    public DOMQueryTraverser(String query) {
        this();
        this.expression = query;
    }

    public void traverse(Document doc, String source, DOMVisitor v)
            throws ApplicationException {

        try {
            // Reset clears state left by an earlier traversal, because this XPath instance is
            // reused across calls.
            xPathQuery.reset();

            NodeList refNodes = (NodeList) xPathQuery.compile(
                    expression).evaluate(doc, XPathConstants.NODESET);

            for (int index = 0; index < refNodes.getLength(); index++) {
                Element element = (Element) refNodes.item(index);
                // The encoding is whatever the parser recorded for the document. Every visitor
                // receives that same value for decoding attributes.
                v.visit(element, source, doc.getInputEncoding());
            }
        } catch (Exception e) {
            throw new ApplicationException("Failed to traverse using dom query traverser", e);
        }
    }

}
