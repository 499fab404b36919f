/*
 * Resolves a repository path to a UUID-based Reference, or returns null when none is found.
 * retrieveUuid first checks whether the path already parses as a UuidReference. Otherwise
 * checkIfUuidExists consults the forward dual map and the node's flags, in a fixed order of
 * precedence. generateNew always returns null.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.DualMapDataStore;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidRetriever;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class DefaultUuidRetriever implements UuidRetriever {

    DualMapDataStore store;

    protected DefaultUuidRetriever(DualMapDataStore store) {
        this.store = store;

    }

    public static UuidRetriever getInstance(DualMapDataStore store) {
        return new DefaultUuidRetriever(store);
    }

    @Override
    public Reference retrieveUuid(String path, Session session)
            throws RepositoryException {
        Reference ref = getUuidFromPath(path, session);
        if (ref == null) {
            ref = checkIfUuidExists(path, session);
        }
        return ref;
    }

    /**
     * The map result is computed first but ranks below the in-sync flag. A node flagged as
     * post-processed in sync during creation returns its own UUID even when the map has an entry.
     * A missing node returns the map result, which may be null.
     */
    public Reference checkIfUuidExists(String path, Session session)
            throws RepositoryException {
        Reference guid = checkDualMap(path);

        if (!session.nodeExists(path))
            return guid;
        Node node = session.getNode(path);

        // Node post-processed during creation in sync
        if (UuidUtils.checkIfPostProcessAfterCreateInSync(node)) {
            String uuid = UuidUtils.getUUIDFromNode(node);
            return ReferenceFactory.getInstance().getReference(null,
                    UuidUtils.appendExt(uuid, path));
        }

        if (guid != null) {
            return guid;
        }

        // This throws RepositoryException when the node has no jcr:content child.
        Node jcrContent = node.getNode("jcr:content");
        if (jcrContent.hasProperty("fmPostProcessedAt")
                && jcrContent.hasProperty("fmUuid")) {
            String uuid = UuidUtils.getUUIDFromNode(node);
            List<Node> nodes = UuidUtils.lookupByUUID(uuid, session.getWorkspace().getQueryManager());
            Node foundNode = node;
            for (Node sameUuidNode : nodes) {
                if (UuidUtils.checkIfPostProcessAfterCreateInSync(sameUuidNode)) {
                    foundNode = sameUuidNode;
                }
            }
            if (foundNode != null && foundNode.getPath().equals(node.getPath())) {
                return ReferenceFactory.getInstance().getReference(null,
                        UuidUtils.appendExt(uuid, path));
            }

            return null;
        }
        return null;

    }

    private Reference checkDualMap(final String path) throws RepositoryException {
        // Looks up the forward tree, keyed by path. A blank or missing entry yields null.
        final Property prop = store.getValue(path, true);
        if (prop == null)
            return null;

        return ReferenceFactory.getInstance().getReference(null,
                UuidUtils.appendExt(prop.getString(), path));
    }

    public Reference generateNew(String path, Session session) {
        return null;
    }

    private Reference getUuidFromPath(String path, Session session) {
        Reference ref = ReferenceFactory.getInstance().getReference(
                null, path);

        // Any other reference type, such as a plain path reference, is not treated as a UUID.
        if (ref instanceof UuidReference) {
            return ref;
        }
        return null;
    }

}
