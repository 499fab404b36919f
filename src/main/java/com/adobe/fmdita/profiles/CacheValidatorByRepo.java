package com.adobe.fmdita.profiles;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Tells a process-wide cache whether it is stale, by a date property in the repository that every
 * change of the cached content moves forward.
 */
public class CacheValidatorByRepo {

    /**
     * False for a cache never loaded, or one loaded before the stored date; true when no date is
     * stored.
     */
    public static boolean isCacheValid(Session session, String nodePath, String propName, Calendar loadedAt)
            throws RepositoryException {
        if (loadedAt == null) {
            return false;
        }
        if (!session.nodeExists(nodePath) || !session.getNode(nodePath).hasProperty(propName)) {
            return true;
        }
        return !session.getNode(nodePath).getProperty(propName).getDate().after(loadedAt);
    }

    /** Stores the date and saves the session. */
    public static void updateTimeStamp(Session session, String nodePath, String propName, Calendar time)
            throws RepositoryException {
        Node node = session.getNode(nodePath);
        node.setProperty(propName, time);
        session.save();
    }
}
