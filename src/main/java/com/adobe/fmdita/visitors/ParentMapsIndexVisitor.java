/*
 * Updates a multi-valued parent-maps property for each visited reference by merging, removing or
 * conditionally adding a fixed set of parent map UUIDs. Subclasses choose which property to edit
 * and how parent references are found. The base class reads the current values into a set, applies
 * the chosen operation, and writes the set back. One instance counts its successful visits and
 * saves the session after every 100, so changes after the last full batch stay pending until
 * someone else saves.
 */
package com.adobe.fmdita.visitors;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.UuidUtils;
import com.day.cq.commons.jcr.JcrUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ParentMapsIndexVisitor implements GenericVisitor<Reference> {

    /**
     * Whether to add the parent maps, remove them, or add only those present among the back references' parents
     */
    public enum Operation { ADD, REMOVE, ADD_IF_PRESENT }
    /**
     * Number of successful visits between session saves.
     */
    private static final Integer BATCH_SIZE = 100;
    private final Set<String> parentMapUuids;
    /**
     * Counts successful visits only; a failed visit does not advance the batch.
     */
    private int index;
    private final Operation operation;

    public ParentMapsIndexVisitor(final Set<String> parentMapUuids, final Operation operation) {
        this.parentMapUuids = parentMapUuids;
        this.operation = operation;
        this.index = 0;
    }

    private static final Logger logger = LoggerFactory.getLogger(ParentMapsIndexVisitor.class);

    @Override
    public void visit(final Reference reference, final Session session) {
        try {
            final Property property = getParentMapsProperty(session, reference);
            final Set<String> parentMaps = new HashSet<>();
            // Loading into a set collapses duplicate values, so each UUID is written back at most
            // once.
            for (final Value value : property.getValues()) {
                parentMaps.add(value.getString());
            }
            switch (operation) {
                case ADD:
                    parentMaps.addAll(parentMapUuids);
                    break;
                case REMOVE:
                    parentMaps.removeAll(parentMapUuids);
                    break;
                case ADD_IF_PRESENT:
                    // A back reference counts as present together with all of its parent
                    // references. With parentMapUuids {A, B} and one back reference X whose
                    // parents are {A, C}, the present set is {A, C, X} and only A is added.
                    final List<Reference> backRefs = getResolvedBackRefs(reference, session);
                    final Set<String> parentMapsPresent = backRefs
                            .stream()
                            .flatMap(backRef -> {
                                final Set<String> parentReferences = getParentReferences(backRef, session);
                                final String backRefPath = UuidUtils.getUUID(backRef.getResourcePath(), session);
                                // Adds the back reference's own UUID into the set returned by
                                // getParentReferences.
                                parentReferences.add(backRefPath);
                                return parentReferences.stream();
                            })
                            .collect(Collectors.toSet());
                    final Set<String> parentMapsToAdd = new HashSet<>(parentMapUuids);
                    parentMapsToAdd.retainAll(parentMapsPresent);
                    parentMaps.addAll(parentMapsToAdd);
                    break;
            }
            // Values are written in HashSet iteration order, so their order in the property is not
            // stable across visits.
            property.setValue(convertToValues(parentMaps, session));
            index++;
            // With 250 visits, saves happen after the 100th and 200th; the last 50 remain unsaved
            // here.
            if (index % BATCH_SIZE == 0) {
                session.save();
            }
        } catch (final Exception e) {
            // Any failure is logged and swallowed so one bad reference does not stop the
            // traversal.
            logger.warn("Failed to visit path", e);
        }
    }

    private Value[] convertToValues(final Set<String> parentMaps, final Session session) throws RepositoryException {
        final Value[] values = new Value[parentMaps.size()];
        int i = 0;
        for (final String parentMap : parentMaps) {
            values[i] = JcrUtil.createValue(parentMap, session);
            i++;
        }
        return values;
    }

    @Override
    public String getJSON() {
        // This visitor produces no JSON output.
        return null;
    }

    public abstract Property getParentMapsProperty(final Session session, final Reference reference)
            throws RepositoryException, ApplicationException;

    /**
     * Subclasses may override this to narrow which back references count for ADD_IF_PRESENT.
     */
    public List<Reference> getResolvedBackRefs(final Reference reference,
                                                final Session session) throws ApplicationException, RepositoryException {
        return ReferenceManagement.getBackwardReferences(reference, session);
    }

    public abstract Set<String> getParentReferences(final Reference reference, final Session session);
}
