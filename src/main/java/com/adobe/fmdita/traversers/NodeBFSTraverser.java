/*
 * Breadth-first walk over linked resources starting at a root path, visiting every path it
 * reaches. For each existing node it asks LinkManager for resolved forward references, and fixPath
 * turns each into an absolute path. Unseen paths are queued and marked visited at enqueue, so each
 * path is visited once. One ProfileCache is shared across all link lookups of a traversal, and
 * noPeerLink is passed through to LinkManager.
 */
package com.adobe.fmdita.traversers;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.visitors.Visitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeBFSTraverser implements Traverser{

    private final static Logger logger = LoggerFactory.getLogger(NodeBFSTraverser.class);

    public final String rootPath;
    public final Session session;
    private final boolean noPeerLink;

    public NodeBFSTraverser(String rootPath, Session session, boolean noPeerLink) {
        this.rootPath = rootPath;
        this.session = session;
        this.noPeerLink = noPeerLink;
    }

    /**
     * Returns the absolute path for a link found in the node at sourcePath, or null when the link
     * fails the URI check or any step throws; in that case the link is dropped.
     */
    private String fixPath(String childPath, String sourcePath){
        try {

            // strip it of url bookmark
            childPath = PathUtils.getNonEmptyURLWithoutBookmark(childPath, sourcePath);

            // check if its a valid AEM URI
            if(!PathUtils.checkIfValidAEMURI(childPath, sourcePath)) return null;

            // convert to absolute path
            return PathUtils.getAbsolutePath(sourcePath, childPath);
        }
        catch(Exception e){
            return null;
        }
    }

    @Override
    public void traverse(Visitor v) throws ApplicationException {
        try {
            // bfs data structures
            LinkedList<String> queue = new LinkedList<>();
            Set<String> visited = new HashSet<>();

            // profile cache shared by all link resolutions of this traversal
            ProfileCache cache = new ProfileCache();

            queue.add(rootPath);
            visited.add(rootPath);
            while (!queue.isEmpty()) {
                String currentPath = queue.poll();
                // The visit comes before the existence check, so targets missing from the
                // repository still reach the visitor; they are just not expanded.
                v.visit(currentPath, session);
                try {
                    if(!session.nodeExists(currentPath)) continue;
                } catch (RepositoryException e) {
                    // the current path could not be checked, e.g. because it is malformed
                    logger.warn("Error: Exception while traversing path {} ", currentPath, e);
                    continue;
                }
                Node currentNode = session.getNode(currentPath);
                // A fresh empty map is passed for each node, while the profile cache carries over
                // between nodes.
                Set<String> children = LinkManager.getResolvedForwardRefs(currentNode, new HashMap<>(), cache, noPeerLink);
                if (children != null) {
                    for (String link : children) {
                        String childPath = fixPath(link, currentPath);
                        if (childPath != null && !visited.contains(childPath)) {
                            visited.add(childPath);
                            queue.add(childPath);
                        }
                    }
                }
            }
        }
        catch(Exception e){
            // Exceptions from the visitor, getNode or the link lookup end the whole walk.
            throw new ApplicationException("Failed to traverse using node bfs traverser",e);
        }
    }
}
