/*
 * Maintains the guidesDirectParentMaps index, which holds only the maps that reference a file
 * directly. It does this by supplying the property and parent lookups used by
 * ParentMapsIndexVisitor.visit. The property lives on the file's jcr:content node or, when the
 * reference has no node, in ReferenceManagement's BTree store. Back references are narrowed to map
 * files, so ADD_IF_PRESENT only counts maps as present parents.
 */
package com.adobe.fmdita.visitors;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.dita.replace.DirectParentMapsIndexReader;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

public class DirectParentMapsIndexVisitor extends ParentMapsIndexVisitor {

    private final DirectParentMapsIndexReader directParentMapsIndexReader;

    public DirectParentMapsIndexVisitor(final Set<String> parentMapUuids,
                                        final Operation operation,
                                        final DirectParentMapsIndexReader directParentMapsIndexReader) {
        super(parentMapUuids, operation);
        this.directParentMapsIndexReader = directParentMapsIndexReader;
    }

    @Override
    public Property getParentMapsProperty(final Session session, final Reference reference)
            throws RepositoryException, ApplicationException {
        final Node node = reference.getNode(session);
        final Property property;
        if (node == null) {
            // Unresolvable references are handled through the BTree store keyed by the hash-less
            // path.
            property = getOrCreateDirectParentMapsPropertyFromBTree(reference, session);
        } else {
            final Node jcrContentNode = node.getNode("jcr:content");
            if (jcrContentNode.hasProperty("guidesDirectParentMaps")) {
                property = jcrContentNode.getProperty("guidesDirectParentMaps");
            } else {
                // An empty multi-valued property is created so the visitor always has values to
                // read and replace.
                property = jcrContentNode.setProperty("guidesDirectParentMaps", new Value[0]);
            }
        }
        return property;
    }

    @Override
    public List<Reference> getResolvedBackRefs(final Reference reference,
                                               final Session session) throws ApplicationException, RepositoryException {
         // Keeps only back references whose path before any hash ends in a ditamap or bookmap
         // extension. A topic that references the file is therefore not treated as a direct parent
         // map.
         return super.getResolvedBackRefs(reference, session)
                 .stream()
                 .filter(ref -> FileUtils.isDitamapOrBookmapExtension(ref.extractNonHash()))
                 .collect(Collectors.toList());

    }

    @Override
    public Set<String> getParentReferences(final Reference reference,
                                           final Session session) {
        // Parent references come from DirectParentMapsIndexReader, which answers the
        // ADD_IF_PRESENT lookup for each surviving back reference.
        return directParentMapsIndexReader.getParentReferences(reference, session);
    }

    @VisibleForTesting
    Property getOrCreateDirectParentMapsPropertyFromBTree(final Reference ref,
                                                          final Session session) throws  RepositoryException, ApplicationException {
        // UUID mode converts the reference before its resource path is taken as the store key.
        final Reference hashLess = (Environment.isUUID())
                ? ref.accept(UuidConverter.getInstance(session)) : ref;
        final String uuid = hashLess.getResourcePath();
        return ReferenceManagement.getOrCreateDirectParentMapsPropertyFromBTree(uuid, session);
    }
}
