/*
 * Maintains the guidesParentMaps index, the full set of parent maps for each referenced file, on
 * top of the shared visit logic in ParentMapsIndexVisitor. It supplies that multi-valued property
 * from the file's jcr:content node. When the reference does not resolve to a node, it falls back
 * to ReferenceManagement's BTree store. It supplies parent references from
 * AllParentMapsIndexReader.
 */
package com.adobe.fmdita.visitors;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.dita.replace.AllParentMapsIndexReader;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.google.common.annotations.VisibleForTesting;

import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

public class AllParentMapsIndexVisitor extends ParentMapsIndexVisitor {

    private final AllParentMapsIndexReader allParentMapsIndexReader;

    public AllParentMapsIndexVisitor(final Set<String> parentMapUuids,
                                     final Operation operation,
                                     final AllParentMapsIndexReader allParentMapsIndexReader) {
        super(parentMapUuids, operation);
        this.allParentMapsIndexReader = allParentMapsIndexReader;
    }

    @Override
    public Property getParentMapsProperty(final Session session, final Reference reference)
            throws RepositoryException, ApplicationException {
        // A null node sends the lookup to the BTree store instead of the repository tree.
        final Node node = reference.getNode(session);
        final Property property;
        if (node == null) {
            property = getOrCreateParentMapsPropertyFromBTree(reference, session);
        } else {
            final Node jcrContentNode = node.getNode("jcr:content");
            if (jcrContentNode.hasProperty("guidesParentMaps")) {
                property = jcrContentNode.getProperty("guidesParentMaps");
            } else {
                // Creates an empty multi-valued property so visit can always read getValues and
                // write the updated set back; the change is saved later by visit's batch saves.
                property = jcrContentNode.setProperty("guidesParentMaps", new Value[0]);
            }
        }
        return property;
    }

    @Override
    public Set<String> getParentReferences(final Reference reference,
                                           final Session session) {
        return allParentMapsIndexReader.getParentReferences(reference, session);
    }

    //Method to get property from BTree
    @VisibleForTesting
    Property getOrCreateParentMapsPropertyFromBTree(final Reference ref,
                                                    final Session session) throws  RepositoryException, ApplicationException {
        // In UUID mode the reference is converted by the UuidConverter visitor first, so the store
        // key is the converted resource path; otherwise the reference's own path is used.
        final Reference hashLess = (Environment.isUUID())
                ? ref.accept(UuidConverter.getInstance(session)) : ref;
        final String uuid = hashLess.getResourcePath();
        return ReferenceManagement.getOrCreateParentMapsPropertyFromBTree(uuid, session);
    }
}
