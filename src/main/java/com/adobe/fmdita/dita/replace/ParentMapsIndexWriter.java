/*
 * Updates parent-map index entries by walking from a reference with a traverser supplied by the
 * subclass. At each step it applies a ParentMapsIndexVisitor built for the given set of map
 * references. Adding runs one ADD pass. Removing runs a REMOVE pass and then an ADD_IF_PRESENT
 * pass over the same traverser. Exceptions are logged and not rethrown, so callers get no signal
 * of whether the index changed.
 */
package com.adobe.fmdita.dita.replace;

import com.adobe.fmdita.traversers.GenericTraverser;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.visitors.ParentMapsIndexVisitor;

import java.util.Set;

import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ParentMapsIndexWriter {
    private final Logger log = LoggerFactory.getLogger(ParentMapsIndexWriter.class);

    public void addParentMaps(Reference reference, Set<String> parentMaps, Session session) {
        try {
            GenericTraverser<Reference> traverser = getTraverser(reference, session);
            ParentMapsIndexVisitor visitor = getParentMapsIndexVisitor(parentMaps,
                ParentMapsIndexVisitor.Operation.ADD);

            traverser.traverse(visitor);
        } catch (Exception e) {
            log.error("Exception while writing indices for parent maps", e);
        }
    }

    public void checkAndRemoveParentMaps(Reference reference, Set<String> parentMaps, Session session) {
        try {
            GenericTraverser<Reference> traverser = getTraverser(reference, session);
            ParentMapsIndexVisitor removeVisitor = getParentMapsIndexVisitor(parentMaps,
                ParentMapsIndexVisitor.Operation.REMOVE);

            // The REMOVE pass runs first, so the ADD_IF_PRESENT pass that follows sees the state
            // after removal. An exception here skips that second pass.
            traverser.traverse(removeVisitor);

            ParentMapsIndexVisitor addBackEdgesVisitor = getParentMapsIndexVisitor(parentMaps,
                ParentMapsIndexVisitor.Operation.ADD_IF_PRESENT);

            traverser.traverse(addBackEdgesVisitor);
        } catch (Exception e) {
            log.error("Exception while removing indices for parent maps", e);
        }
    }

    protected abstract ParentMapsIndexVisitor getParentMapsIndexVisitor(Set<String> parentMaps, ParentMapsIndexVisitor.Operation operation);

    protected abstract GenericTraverser<Reference> getTraverser(Reference reference, Session session);
}
