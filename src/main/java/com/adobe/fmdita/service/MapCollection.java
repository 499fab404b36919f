package com.adobe.fmdita.service;

import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * A titled collection of map entries, persisted in the JCR at getCollectionPath. addEntry takes no
 * session. addAndSaveEntry and removeEntry write through the given session, and save stores the
 * whole collection.
 */
public interface MapCollection {
    /**
     * Shares the jcr:title property name with the entry title.
     */
    public final String MAPCOLLECTION_PROP_TITLE = "jcr:title";
    public final String MAPCOLLECTION_PROP_THUMBNAIL = "thumbnail";

    /**
     * Saves persistent representation of map collection to the JCR
     * @param session JCR Session
     * @throws RepositoryException If store operation failed
     */
    void save(Session session) throws RepositoryException;
    /**
     * Map collection's title
     */
    String getTitle();
    /**
     * Sets map collection's title
     */
    void setTitle(String title);
    /**
     * Map collection's thumbnail path
     */
    String getThumbnail();
    /**
     * Sets map collection's thumbnail path
     */
    void setThumbnail(String thumbnail);
    /**
     * Add map source to the map collection.
     * Node sources currently supported.
     */
    void addEntry(MapCollectionEntry entry);
    /**
     * Add map source to the map collection and saves persistent entry to JCR
     * Node sources currently supported.
     * @throws RepositoryException if persistent operation failed
     * @return id of added entry
     */
    String addAndSaveEntry(Session session, MapCollectionEntry source) throws RepositoryException;
    /**
     * Get all entries in the map collection
     */
    List<MapCollectionEntry> getEntries();
    /**
     * Get map source identified by entryId
     * @param entryId id of the entry to be get
     */
    MapCollectionEntry getEntry(String entryId);
    /**
     * Removes map source identified by entryId in the map collection
     * @throws RepositoryException if persistent operation failed
     */
    void removeEntry(Session session, String entryId) throws RepositoryException;
    /**
     * Get path in JCR where the persistent representation of the map collection is stored
     */
    String getCollectionPath();
    /**
     * Generates outputs of the map collections
     * @throws WorkflowException if generation failed for some reason
     */
    void generate(WorkflowSession session, List<String> data) throws WorkflowException;
}
