package com.adobe.fmdita.service;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Creates, fetches and deletes map collections by JCR path. createMapCollectionEntry takes no
 * session. Entries reach the JCR through MapCollection.addAndSaveEntry or MapCollectionEntry.save.
 */
public interface MapCollectionManager {

    /**
     * Create map collection
     * @param title Human readable title of map collection
     * @return JCR path where map collection is stored in persistent representation
     */
    String createMapCollection(Session session, String mapCollectionsFolderPath, String title) throws RepositoryException;

    /**
     * Create map collection entry
     * @param title Human readable title of map collection entry
     * @return the created map collection entry
     */
    MapCollectionEntry createMapCollectionEntry(String source, String title);

    /**
     * Deletes map collection
     * @param path JCR path of map collection to be deleted
     */
    void deleteMapCollection(Session session, String path) throws RepositoryException;

    /**
     * Get map collection by JCR path
     * @param path JCR path of map collection
     * @return Map collection instance
     */
    MapCollection getMapCollection(Session session, String path) throws RepositoryException;


}
