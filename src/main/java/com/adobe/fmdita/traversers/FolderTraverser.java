/*
 * Walks JCR folder trees breadth-first from a set of start paths and hands every DITA asset it
 * finds to a visitor. The constructor first trims the start list to top-level paths. traverse then
 * keeps a FIFO worklist of folder paths. Each polled folder's children are either visited (assets
 * whose names pass isDitaFile) or appended to the worklist as sub-folders. Unreadable folders or
 * children are skipped, and any other exception aborts the walk as an ApplicationException.
 */
package com.adobe.fmdita.traversers;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.visitors.Visitor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderTraverser implements Traverser {
    protected List<String> folderPaths;
    protected Session session;
    private static final Logger LOGGER = LoggerFactory.getLogger(FolderTraverser.class);

    public FolderTraverser(List<String> folderPaths, Session session){
        // This holds the caller's list only briefly; the trimmed copy replaces it at the end of
        // the constructor, and that copy is what traverse reads.
        this.folderPaths = folderPaths;
        this.session = session;
        // Keeps only paths below no other listed path, e.g. of /a and /a/b only /a is kept, and
        // each path once, so no subtree is walked twice.
        List<String> uniquePaths = new ArrayList<>();
        folderPaths.forEach(t -> {
           Boolean unique = !uniquePaths.contains(t);
           for(String p: folderPaths){
               // The trailing slash keeps siblings apart, so /ab is not treated as lying under /a.
               if(t.startsWith(p + "/")) unique = false;
           }
           if(unique) uniquePaths.add(t);
        });

        this.folderPaths = uniquePaths;
    }

    @Override
    public void traverse(Visitor v) throws ApplicationException {
        try {
            //bfs traversal

            LinkedList<String> folders = new LinkedList<>();

            folders.addAll(folderPaths);


            //traverse the folders in level-order fashion
            while(!folders.isEmpty()) {
                try {
                    // Polling the head while sub-folders go to the tail gives level order: every
                    // folder at one depth is handled before any folder one level deeper.
                    Node node = session.getNode(folders.poll());
                    NodeIterator children = node.getNodes();
                    //iterate through the children of the folder in the worklist
                    while (children.hasNext()) {
                        Node child = children.nextNode();
                        // A child whose type or path can't be read is passed over, and the
                        // remaining children are still processed; an asset with another extension
                        // is neither visited nor queued.
                        try {
                            //visit DITA files
                            if (child.isNodeType("dam:Asset") && isDitaFile(child.getName()))
                                v.visit(child.getPath(), session);
                                //add sub-folders to worklist
                            else if (child.isNodeType("sling:Folder") ||
                                    child.isNodeType("{http://www.jcp.org/jcr/nt/1.0}folder"))
                                folders.addLast(child.getPath());
                        } catch (RepositoryException e) {}
                    }
                } catch(RepositoryException e) {}
            }
        } catch (Exception ex) {
            throw new ApplicationException(ex.getMessage(), ex);
        }
    }

    private boolean isDitaFile(String filePath){
        // The extension is compared in lower case, so Guide.DITAMAP matches; a name with no
        // extension matches none of the three.
        String ext  = FilenameUtils.getExtension(filePath).toLowerCase();
        return ext.equals("ditamap") || ext.equals("dita") || ext.equals("xml");
    }
}
