/*
 * Turns a public and system identifier, resolved for a repository node, into schema JSON.
 */
package com.adobe.fmdita.resolver;

import com.adobe.fmdita.exception.ApplicationException;

import javax.jcr.Node;

public interface Schema2JsonUtil {
	String getSchemaJSON(String publicId, String systemId, Node fileNode) throws ApplicationException;
}
