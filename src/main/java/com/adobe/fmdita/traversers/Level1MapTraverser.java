/*
 * Depth-first walk over DITA maps in the repository, starting at a root path and handing the paths
 * it reaches to a visitor. Non-map targets are visited but never opened. Maps are parsed by
 * getForwardRefs for topicref href and conref targets, and fixPath turns those targets into
 * absolute paths before they are pushed. includeSubmaps decides whether maps themselves are
 * visited, and removeKeydefs whether keydef and glossref elements are followed. A path is marked
 * visited when pushed, so each path is processed once.
 */
package com.adobe.fmdita.traversers;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.visitors.Visitor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Level1MapTraverser implements Traverser{
    public String rootPath;
    public Session session;
    public boolean includeSubmaps;
    public boolean removeKeydefs;
    public Level1MapTraverser(String rootPath, Session session, boolean includeSubmaps, boolean removeKeydefs) {
        this.rootPath = rootPath;
        this.session = session;
        this.includeSubmaps = includeSubmaps;
        this.removeKeydefs = removeKeydefs;
    }

    /**
     * Returns the absolute form of a link found in the map at sourcePath, or null when the link is
     * not a valid repository URI or any step throws; the caller drops null links.
     */
    private String fixPath(String childPath,String sourcePath){
        try {

            // strip it of url bookmark
            childPath = PathUtils.getURLWithoutBookmark(childPath);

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

            // dfs data structures
            Set<String> visited = new HashSet<>();

            Stack<String> dfsStack = new Stack<>();

            // The stack gives depth-first order: a map's children are pushed after the map is
            // popped, so they are handled before its remaining siblings.
            dfsStack.add(rootPath);
            visited.add(rootPath);

            while (!dfsStack.isEmpty()) {
                String currentPath = dfsStack.pop();
                // Targets that don't exist in the repository are dropped silently and never reach
                // the visitor.
                if(!session.nodeExists(currentPath)) continue;
                if(!FileUtils.isDitamapOrBookmapExtension(currentPath)){
                    v.visit(currentPath,session);
                    continue;
                };
                // include maps themselves in the traversed output when requested
                if(includeSubmaps) {
                    v.visit(currentPath, session);
                }
                Node currentNode = session.getNode(currentPath);

                LinkedList<String> children = getForwardRefs(currentNode);

                if (children != null) {
                    for (String link : children) {
                        String childPath = fixPath(link, currentPath);
                        if (childPath != null && !visited.contains(childPath)) {
                            visited.add(childPath);
                            dfsStack.add(childPath);
                        }
                    }
                }
            }
        }
        catch(Exception e){
            // Any failure, including one from getForwardRefs on a single unreadable map, ends the
            // whole traversal.
            throw new ApplicationException("Failed to traverse using level1 map traverser", e);
        }
    }

    private LinkedList<String> getForwardRefs(Node currentNode) throws ApplicationException{

        try {
            MapDocument mapDocument = new MapDocument(currentNode);
            PathConverter pc = PathConverter.getInstance(session);
            ReferenceFactory rf = ReferenceFactory.getInstance();
            LinkedList<String> refs = new LinkedList<>();

            String encoding = mapDocument.getEncoding();
            // get all topic references
            NodeList topicRefs = (NodeList)mapDocument.query("//*[contains(@class, 'map/topicref')]",XPathConstants.NODESET);

            for(int i=0;i<topicRefs.getLength();i++) {
                org.w3c.dom.Node domnode = topicRefs.item(i);
                if(domnode instanceof Element) {
                    Element element = (Element) domnode;
                    // optionally skip keydefs and glossrefs
                    if (!removeKeydefs || (!"keydef".equals(element.getTagName()) && !"glossref".equals(element.getTagName()))) {
                        String href = null;
                        String conref = null;

                        try {
                            // If the map's encoding is unsupported, decode throws before the
                            // assignment, so href stays null and adds no link.
                            href = URLDecoder.decode(element.getAttribute("href"), encoding);
                            // A reference the PathConverter cannot resolve comes back null and is
                            // dropped; otherwise its string form is what gets pushed.
                            Reference hrefTarget = rf.getReference(currentNode.getPath(), href).accept(pc);
                            if (hrefTarget == null) {
                                href = null;
                            } else {
                                href = hrefTarget.toString();
                            }
                        } catch (UnsupportedEncodingException e) {
                            // do nothing
                        }

                        try {
                            conref = URLDecoder.decode(element.getAttribute("conref"), encoding);
                            Reference conrefTarget = rf.getReference(currentNode.getPath(), conref).accept(pc);
                            if (conrefTarget == null) {
                                conref = null;
                            } else {
                                conref = conrefTarget.toString();
                            }
                        } catch (UnsupportedEncodingException e) {
                            // do nothing
                        }

                        if (href != null) refs.add(href);
                        if (conref != null) refs.add(conref);
                    }
                }
            }

            // The caller pushes refs in list order, so reversing the list first puts the first
            // reference on top of the stack. Example: refs a, b, c become c, b, a, are pushed in
            // that order, and a is popped first. This keeps document order, including href before
            // conref within one element.
            Collections.reverse(refs);
            return refs;
        }
        catch(Exception e){
            throw new ApplicationException("Failed to get forward refs using level 1 map traverser",e);
        }
    }

}
