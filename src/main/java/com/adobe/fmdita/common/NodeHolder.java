/*
 * Wraps one repository node, fixed at construction, and passes reads and writes of its string
 * properties straight to it; the node itself is handed out for anything else.
 */
package com.adobe.fmdita.common;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Holds a repository node and reads and writes its string properties.
 */
public class NodeHolder {

    private final Node node;

    public NodeHolder(Node node) {
        this.node = node;
    }

    public Node getJcrNode() {
        return node;
    }

    public boolean hasProperty(String name) throws RepositoryException {
        return node.hasProperty(name);
    }

    public void setProperty(String name, String value) throws RepositoryException {
        node.setProperty(name, value);
    }

    public String getString(String name) throws RepositoryException {
        // A missing property throws PathNotFoundException here, so check hasProperty first.
        return node.getProperty(name).getString();
    }
}
