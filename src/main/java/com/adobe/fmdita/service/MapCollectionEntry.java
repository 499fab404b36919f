package com.adobe.fmdita.service;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * One map source in a collection, with its title, id and active presets. It is persisted under a
 * parent node or a parent path.
 */
public interface MapCollectionEntry {
    public final String MAPCOLLECTIONENTRY_PROP_SOURCE = "source";
    public final String MAPCOLLECTIONENTRY_PROP_TITLE = "jcr:title";

    public final String MAPCOLLECTIONENTRY_PROP_ACTIVEPRESETS = "activePresets";

    /**
     * Active presets are kept in one property joined with "|". The splitter is escaped because
     * String.split takes a regex, where a bare "|" would split between every character. Keep it in
     * step with the joiner.
     */
    static public final String MAPCOLLECTIONENTRY_ACTIVEPRESETS_SPLITTER = "\\|";
    static public final String MAPCOLLECTIONENTRY_ACTIVEPRESETS_JOINER = "|";

    /**
     * Active presets of map source
     */
    List<String> getPresets();

    /**
     * Map source
     */
    String getSource();
    /**
     * Set map source
     */
    void setSource(String source);

    /**
     * Map source's title
     */
    String getTitle();
    /**
     * Set map source's title
     */
    void setTitle(String title);

    /**
     * Id of the map source
     */
    String getID();

    /**
     * Add map source to the map collection and saves persistent entry to JCR
     * Node sources currently supported.
     * @throws RepositoryException if persistent operation failed
     * @return JCR path to persistent representation of the source
     */
    String save(Node parent) throws RepositoryException;

    /**
     * Add map source to the map collection and saves persistent entry to JCR
     * Node sources currently supported.
     * @throws RepositoryException if persistent operation failed
     * @return JCR path to persistent representation of the source
     */
    String save(Session session, String parentPath) throws RepositoryException;

}
