package com.adobe.fmdita.postprocess;

import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Defines the methods that are used to filter branches out of a tree of
 * repository nodes.
 */

public interface PathFilteredPostProcess {

    /**
     * Get the list of paths that should be ignored (do not process or further
     * process these)
     * @param session The session used to read the paths
     * @return Returns a set of paths that are ignored
     * @throws RepositoryException If there is a problem retrieving the paths
     */
    public Set<String> getIgnoredPaths(Session session)
            throws RepositoryException;

    /**
     * Takes a path out of the set returned by getIgnoredPaths so it is processed again.
     */
    public void removeIgnoredPath(Session session, String ignoredPath)
            throws RepositoryException;
        
    /**
     * Adds a path to that set so its branch is skipped.
     */
    public void addIgnoredPath(Session session, String ignoredPath)
            throws RepositoryException;

}
