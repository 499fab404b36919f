/*
 * Visits every reference reachable from a root reference in breadth-first order, following the
 * forward references that ReferenceManagement reports for each. A reference's resource path is
 * marked visited when it is queued, so each path is visited at most once and reference cycles end.
 * A reference whose forward references can't be fetched is treated as a leaf. Other exceptions,
 * including any from the visitor, stop the walk as an ApplicationException.
 */
package com.adobe.fmdita.traversers;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.visitors.GenericVisitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericBfsTraverser implements GenericTraverser<Reference> {
    private final Session session;
    private final Reference rootRef;

    private final Logger log = LoggerFactory.getLogger(GenericBfsTraverser.class);

    public GenericBfsTraverser(Reference rootRef, Session session) {
        this.session = session;
        this.rootRef = rootRef;
    }

    @Override
    public void traverse(GenericVisitor<Reference> v) throws ApplicationException {
        try {
            // bfs data structures
            LinkedList<Reference> queue = new LinkedList<>();
            Set<String> visited = new HashSet<>();

            queue.add(this.rootRef);
            visited.add(this.rootRef.getResourcePath());

            while (!queue.isEmpty()) {
                Reference currentRef = queue.poll();

                // Each reference is visited before its children are fetched, so the root is always
                // visited first.
                v.visit(currentRef, session);

                // get children of current reference
                List<Reference> children = getForwardReferences(currentRef, session);
                for (Reference child : children) {
                    // skip already visited children
                    if (visited.contains(child.getResourcePath())) continue;

                    // mark as visited and add to queue
                    visited.add(child.getResourcePath());
                    queue.add(child);
                }
            }
        } catch (Exception ex) {
            throw new ApplicationException(ex.getMessage(), ex);
        }
    }

    /**
     * Any failure is logged at debug level and returns an empty list, so the traversal continues
     * past that reference.
     */
    List<Reference> getForwardReferences(Reference reference, Session session) {
        try {
            return ReferenceManagement.getForwardReferences(reference, session);
        }
        catch (Exception e) {
            this.log.debug("Failed to get forward references for reference: {}", reference, e);
            return new ArrayList<>();
        }
    }
}
