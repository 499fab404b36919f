package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.exception.ApplicationException;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.util.Text;

/**
 * A store of values by key under one repository node: each key is a property of the node, its name
 * the key escaped into a legal property name. Keys are repository paths or UUIDs.
 */
public class BTree {

    private final Node node;

    public BTree(Node node) {
        this.node = node;
    }

    /**
     * The store at nodePath; the node and its missing ancestors are created (not saved) when absent.
     */
    public static BTree getInstance(String nodePath, Session session) throws RepositoryException {
        return new BTree(JcrUtils.getOrCreateByPath(nodePath, "nt:unstructured", session));
    }

    /**
     * The property of the key; an ApplicationException when the key has none.
     */
    public Property getProperty(String key) throws RepositoryException, ApplicationException {
        String name = escape(key);
        if (!node.hasProperty(name)) {
            throw new ApplicationException("No value for " + key + " in " + node.getPath());
        }
        return node.getProperty(name);
    }

    public void addProperty(String key, Value value) throws RepositoryException, ApplicationException {
        String name = escape(key);
        if (node.hasProperty(name) && node.getProperty(name).isMultiple()) {
            node.getProperty(name).remove();
        }
        node.setProperty(name, value);
    }

    public void addProperty(String key, Value[] values) throws RepositoryException, ApplicationException {
        String name = escape(key);
        if (node.hasProperty(name) && !node.getProperty(name).isMultiple()) {
            node.getProperty(name).remove();
        }
        node.setProperty(name, values);
    }

    /**
     * The keys that have a value.
     */
    public List<String> keys() throws RepositoryException {
        List<String> keys = new ArrayList<>();
        for (PropertyIterator it = node.getProperties(); it.hasNext();) {
            String name = it.nextProperty().getName();
            if (!name.startsWith("jcr:")) {
                keys.add(Text.unescapeIllegalJcrChars(name));
            }
        }
        return keys;
    }

    private static String escape(String key) throws ApplicationException {
        if (key == null || key.isEmpty()) {
            throw new ApplicationException("Empty key");
        }
        return Text.escapeIllegalJcrChars(key);
    }
}
