package com.adobe.fmdita.output;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Stores data related to ongoing generation processes. The data is read and written
 * based on a UUID, within a particular context ID.
 *
 * A GenerationMapper bound to a context ID collects the updates, which are then
 * written through commitData.
 */
public interface GenerationDataStore {
    String resolvePath(Session session, String uuid) throws RepositoryException;
    String resolvePath(Session session, String uuid, String mapId, String context) throws RepositoryException;

    /**
     * The boolean result is the only success signal. Unlike resolvePath, this method declares no
     * checked exception.
     */
    boolean commitData(String mapId, GenerationMapper data);
}
