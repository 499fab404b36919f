/*
 * Link target that comes in path or UUID form (see ReferenceVisitor). It exposes its parts, its
 * resource path and node lookup in a session.
 */
package com.adobe.fmdita.uuid;

import javax.jcr.Node;
import javax.jcr.Session;

public interface Reference {	
	public String getString();
	public String getSource();
	public String getResourcePath(); //for Node retreival
	public String extractHash();
	public String extractNonHash();
	public String toString();
	public Node getNode(Session session);
    public <T> T accept(ReferenceVisitor<T> visitor);
}
