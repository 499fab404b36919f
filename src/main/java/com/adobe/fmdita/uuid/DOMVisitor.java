package com.adobe.fmdita.uuid;

import com.adobe.fmdita.exception.ApplicationException;

import org.w3c.dom.Element;

/**
 * Called per element with the document path and the document's encoding.
 */
public interface DOMVisitor {
	public void visit(Element el, String source, String encoding) throws ApplicationException;
}
