package com.adobe.fmdita.common;

import javax.jcr.Session;

/**
 * Visits a parent and one of its children; childPath is null for a parent without children.
 */
@FunctionalInterface
public interface NodeVisitor {

    void visit(Session session, String parentPath, String childPath);
}
