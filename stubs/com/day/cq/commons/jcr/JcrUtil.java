/*
 * Stand-in for the platform's JCR helper class (not the platform's code): the static members that
 * the bundle calls, working on the session they are given.
 */
package com.day.cq.commons.jcr;

import org.apache.jackrabbit.commons.JcrUtils;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.nodetype.NodeType;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

public final class JcrUtil {

    private JcrUtil() {
    }

    /** Creates the node at this path, and its missing ancestors, all of this type. Nothing is saved. */
    public static Node createPath(String absolutePath, String nodeType, Session session) throws RepositoryException {
        return createPath(absolutePath, nodeType, nodeType, session, false);
    }

    /** Creates the node at this path with its missing ancestors; existing nodes are kept. A trailing "/" is ignored. */
    public static Node createPath(String absolutePath, String intermediateNodeType, String nodeType, Session session,
                                  boolean autoSave) throws RepositoryException {
        String path = absolutePath.length() > 1 && absolutePath.endsWith("/")
                ? absolutePath.substring(0, absolutePath.length() - 1) : absolutePath;
        return JcrUtils.getOrCreateByPath(path, intermediateNodeType, nodeType, session, autoSave);
    }

    /** Adds a child of this type under a name no sibling has: the name itself, else the name with a number. */
    public static Node createUniqueNode(Node parent, String nodeName, String nodeType, Session session) throws RepositoryException {
        String name = nodeName;
        for (int i = 0; parent.hasNode(name); i++) {
            name = nodeName + i;
        }
        return parent.addNode(name, nodeType);
    }

    /** Copies the node with its subtree under the new parent, by this name (null: the source's name). Nothing is saved. */
    public static Node copy(Node source, Node destParent, String name) throws RepositoryException {
        Node copy = destParent.addNode(name == null ? source.getName() : name, source.getPrimaryNodeType().getName());
        for (NodeType mixin : source.getMixinNodeTypes()) {
            copy.addMixin(mixin.getName());
        }
        for (PropertyIterator it = source.getProperties(); it.hasNext(); ) {
            Property property = it.nextProperty();
            if (!property.getDefinition().isProtected()) {
                if (property.isMultiple()) {
                    copy.setProperty(property.getName(), property.getValues(), property.getType());
                } else {
                    copy.setProperty(property.getName(), property.getValue(), property.getType());
                }
            }
        }
        for (NodeIterator it = source.getNodes(); it.hasNext(); ) {
            Node child = it.nextNode();
            if (!child.getDefinition().isProtected()) {
                copy(child, copy, child.getName());
            }
        }
        return copy;
    }

    /** Sets the property from a Java value; null removes it. */
    public static void setProperty(Node node, String name, Object value) throws RepositoryException {
        if (value == null) {
            if (node.hasProperty(name)) {
                node.getProperty(name).remove();
            }
        } else {
            node.setProperty(name, createValue(value, node.getSession()));
        }
    }

    /** A JCR value of the type that matches the Java value; other objects become strings. */
    public static Value createValue(Object value, Session session) throws RepositoryException {
        ValueFactory factory = session.getValueFactory();
        if (value instanceof Calendar) {
            return factory.createValue((Calendar) value);
        } else if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            return factory.createValue(calendar);
        } else if (value instanceof Boolean) {
            return factory.createValue((Boolean) value);
        } else if (value instanceof Double || value instanceof Float) {
            return factory.createValue(((Number) value).doubleValue());
        } else if (value instanceof Number) {
            return factory.createValue(((Number) value).longValue());
        } else if (value instanceof InputStream) {
            return factory.createValue(factory.createBinary((InputStream) value));
        }
        return factory.createValue(String.valueOf(value));
    }
}
