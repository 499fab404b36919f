package com.adobe.fmdita.uuid;

import com.adobe.fmdita.exception.ApplicationException;

import org.w3c.dom.Element;

/**
 * Called per element with the document path and the element's reference path.
 */
public interface DOMVisitor {
	public void visit(Element el, String ditApath, String refpath) throws ApplicationException;
}
