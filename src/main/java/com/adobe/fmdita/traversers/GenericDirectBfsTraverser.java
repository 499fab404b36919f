/*
 * Walks references breadth-first like GenericBfsTraverser, except that only ditamap or bookmap
 * references are expanded. Every reference reached is visited, but forward references are followed
 * only out of maps. The result is the maps reachable through other maps plus the direct targets of
 * those maps. Paths are marked visited when queued, so each resource path is visited at most once.
 */
package com.adobe.fmdita.traversers;

import com.adobe.fmdita.common.FileUtils;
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

public class GenericDirectBfsTraverser implements GenericTraverser<Reference> {
    private final Session session;
    private final Reference rootRef;

    private final Logger log = LoggerFactory.getLogger(GenericDirectBfsTraverser.class);

    public GenericDirectBfsTraverser(Reference rootRef, Session session) {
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

                v.visit(currentRef, session);

                // if current reference node is not ditamap/bookmap, continue to avoid descending further
                if(!FileUtils.isDitamapOrBookmapExtension(currentRef.extractNonHash())) continue;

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
     * A failed lookup is logged at debug level and returns an empty list, so that map becomes a
     * leaf.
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
