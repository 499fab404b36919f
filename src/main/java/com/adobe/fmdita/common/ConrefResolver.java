package com.adobe.fmdita.common;

import com.adobe.fmdita.profiles.ProfileCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Finds the element that a conref points to in the repository. The files it reads are parsed once
 * for the life of the resolver.
 */
public class ConrefResolver {

    private static final String RENDITION = "/jcr:content/renditions/original/jcr:content";

    private final Session session;
    private final Map<String, Document> documents = new HashMap<>();

    public ConrefResolver(Session session) {
        this.session = session;
    }

    /**
     * The element named elementName that the conref "file#topicid/elementid" or "file#topicid"
     * points to. The file is relative to docPath, and an empty file part is docPath itself. Null
     * when the conref has no "#", the file does not exist, or no such element has that id.
     */
    public Node resolveConref(String elementName, String conref, String docPath)
            throws RepositoryException, SAXException, IOException, ParserConfigurationException, XPathExpressionException {
        if (conref == null || conref.indexOf('#') < 0) {
            return null;
        }
        String file = PathUtils.getURLWithoutBookmark(conref);
        String path = file.isEmpty() ? PathUtils.getURLWithoutBookmark(docPath) : PathUtils.getAbsolutePath(docPath, file);
        Document doc = getDocument(path);
        if (doc == null) {
            return null;
        }
        String[] ids = PathUtils.getBookmark(conref, false).split("/", 2);
        Node target = find(doc, ids[0]);
        if (target != null && ids.length > 1) {
            target = find(target, ids[1]);
        }
        if (target == null || (elementName != null && !elementName.equals(target.getNodeName()))) {
            return null;
        }
        return target;
    }

    private Document getDocument(String path) throws RepositoryException, SAXException, IOException, ParserConfigurationException {
        if (!documents.containsKey(path)) {
            Document doc = null;
            if (session.nodeExists(path + RENDITION)) {
                try (InputStream in = session.getNode(path + RENDITION).getProperty("jcr:data").getBinary().getStream()) {
                    doc = ProfileCache.getInstance().getDomParserFromPath(path, session).parse(in);
                }
            }
            documents.put(path, doc);
        }
        return documents.get(path);
    }

    private static Node find(Object context, String id) throws XPathExpressionException {
        if (StringUtils.isEmpty(id) || id.contains("'")) {
            return null;
        }
        Node node = (Node) XPathFactory.newInstance().newXPath()
                .evaluate((context instanceof Document ? "//" : ".//") + "*[@id='" + id + "']", context, XPathConstants.NODE);
        return node instanceof Element ? node : null;
    }
}
