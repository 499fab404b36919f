/*
 * Stand-in for the platform's node predicate base class (not the platform's code): a commons
 * collections Predicate over repository nodes; a resource is evaluated as its node.
 */
package com.day.cq.commons.predicate;

import org.apache.commons.collections.Predicate;
import org.apache.sling.api.resource.Resource;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public abstract class AbstractNodePredicate implements Predicate {

    /** Whether the node passes. */
    public abstract boolean evaluate(Node node) throws RepositoryException;

    /** Evaluates a node, or a resource's node; anything else, or a repository error, does not pass. */
    @Override
    public boolean evaluate(Object object) {
        Node node = object instanceof Node ? (Node) object
                : object instanceof Resource ? ((Resource) object).adaptTo(Node.class) : null;
        try {
            return node != null && evaluate(node);
        } catch (RepositoryException e) {
            return false;
        }
    }
}
