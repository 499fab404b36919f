package com.adobe.fmdita.baselines;

import com.adobe.fmdita.common.DitaReferenceProvider;
import com.adobe.fmdita.exception.ApplicationException;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;

/**
 * What a traversal by version context reports of one version of a file.
 */
public class VersionData {

    /**
     * "date": when the version was made (milliseconds since the epoch); "refs": the paths of the
     * files that the version links to; "mapdependents": those of them that a map's version holds
     * (empty for a topic).
     */
    public static Map<String, Object> fetchVersionData(Version version, DitaReferenceProvider refProvider, Session session, Node node)
            throws ApplicationException, RepositoryException {
        Map<String, Object> data = new HashMap<>();
        data.put("date", version.getCreated().getTimeInMillis());
        data.put("refs", refProvider.getReferences(version, node, session));
        data.put("mapdependents", refProvider.getMapDependents(version, node, session));
        return data;
    }
}
