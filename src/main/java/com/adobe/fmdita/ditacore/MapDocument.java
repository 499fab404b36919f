package com.adobe.fmdita.ditacore;

import com.adobe.fmdita.common.DomUtils;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.exception.DitaException;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A DITA map document that builds its keyspace, glossary keyspace and table of contents on first
 * request and caches them. A source of REPO_NODE means the map was loaded from a JCR node, and
 * DISK_FILE means it was loaded from a disk path. That value decides how nested maps are loaded and how the
 * document is serialized.
 */
public class MapDocument extends DitaDoc {
    protected List<MapTOCEntry> toc;
    protected Map<String, Key> keySpace;
    protected Map<String, String> glossKeySpace;
    protected List<EnumerationDef> enumDefs;

    /**
     * In case source == REPO_NODE, a JCR node of this doc
     */
    protected Node fileNode;

    private DomUtils domUtils = new DomUtils();

    private static Logger logger = LoggerFactory.getLogger(MapDocument.class);

    /**
     * Instantiates a new Dita map document.
     *
     * @param stream the input stream
     * @param parser the dom parser
     * @throws SAXException             the sax exception
     * @throws IOException              the io exception
     * @throws IllegalArgumentException the illegal argument exception
     */
    protected MapDocument(InputStream stream, DomParser parser) throws SAXException, IOException {
        super(stream, parser);
        // The base constructor has already parsed the stream. Any document that is not a map is
        // rejected here, after parsing.
        if (super.getDocumentType() != DocumentType.MAP) {
            throw new IllegalArgumentException("Not a DITAMap");
        }
    }

    /**
     * Instantiates a new Dita map document.
     *
     * @param res     the Dita Map doc resource
     * @param session the JCR session
     * @throws RepositoryException the repository exception
     * @throws ApplicationException
     */
    public MapDocument(JcrResource res, Session session) throws ApplicationException, RepositoryException, IllegalArgumentException {
        super(res);
        // JCR getNode throws if nothing exists at the resource path, so the constructor fails
        // before the type check.
        fileNode = session.getNode(res.getPath());
        if (super.getDocumentType() != DocumentType.MAP) {
            throw new IllegalArgumentException("Not a DITAMap");
        }
    }

    /**
     * Instantiates a new Dita map document.
     *
     * @param fileNode the file node
     * @throws RepositoryException          JCR repository exception
     * @throws SAXException                 the sax exception
     * @throws IOException                  the io exception
     * @throws ParserConfigurationException Parser configuration exception
     */
    public MapDocument(Node fileNode) throws RepositoryException, SAXException, IOException, ParserConfigurationException, DitaException {
        // The parser comes from the profile that applies to the node's path.
        this(fileNode, ProfileService.getProfileByPath(fileNode).schema.getParser());
    }

    /**
     * Instantiates a new Dita map document.
     *
     * @param fileNode JCR node of a Dita Map doc resource
     * @param parser   dom parser
     * @throws RepositoryException          the repository exception
     * @throws SAXException                 the sax exception
     * @throws IOException                  the io exception
     * @throws ParserConfigurationException Parser configuration exception
     */
    public MapDocument(Node fileNode, DomParser parser) throws RepositoryException, SAXException, IOException, ParserConfigurationException {
        super(fileNode, fileNode);
        this.fileNode = fileNode;
        this.docPath = fileNode.getPath();
        // With source REPO_NODE, nested maps are loaded through this node's session and getSerialized
        // reads the JCR node.
        this.source = REPO_NODE;
    }

    /**
     * Instantiates a new Dita map document from local disk.
     *
     * @param diskPath Absolute file path on Disk
     * @param parser   dom parser
     * @throws SAXException                 the sax exception
     * @throws IOException                  the io exception
     * @throws ParserConfigurationException Parser configuration exception
     */
    public MapDocument(String diskPath, DomParser parser) throws SAXException, IOException, ParserConfigurationException {
        this(new FileInputStream(diskPath), parser);
        this.docPath = diskPath;
        // With source DISK_FILE, nested maps are read from disk with this same parser, and adjusted
        // paths use the platform's separators.
        this.source = DISK_FILE;
    }

    public Node getFileNode() {
        return fileNode;
    }

    /**
     * @return the keySpace.
     * @throws IOException
     */
    public Map<String, Key> getKeySpace() throws IOException {
        // Once built, the keyspace is never rebuilt. A null result after an XPath failure makes
        // the next call try again.
        if (this.keySpace != null) {
            return this.keySpace;
        }
        LinkedList<String> mapList = new LinkedList<>();

        try {
            // This selects topicrefs that carry a conref, plus key definitions, which have keys
            // but no keyref. addNestedKeySpace runs the same query, so change both together.
            NodeList nodeList = (NodeList) this.query("//*[contains(@class, 'map/topicref') and @conref]"
                                                      + "|//*[contains(@class, 'map/topicref') and @keys and not(@keyref)]", XPathConstants.NODESET);
            // Order matters. rebuildBaseKeySpace creates fresh keySpace and glossKeySpace maps,
            // and addConRefKeySpace then writes into them. Conref keys go in with putAll, so they
            // replace direct definitions that share a name.
            rebuildBaseKeySpace(this, nodeList);
            addConRefKeySpace(this, nodeList);
            NodeList children = (NodeList) super.query("//*[contains(@class, 'map/topicref') and @format='ditamap']", XPathConstants.NODESET);

            for (int i = 0; i < children.getLength(); i++) {
                org.w3c.dom.Node child = children.item(i);
                if (child instanceof Element) {
                    Element element = (Element) child;
                    // Try to get relative path of the related topic from href attribute.
                    String href = URLDecoder.decode(element.getAttribute("href"), this.getEncoding());
                    mapList.offer(getAdjustedAbsolutePath(this.docPath, href));
                }
            }

            // Nested maps are merged after this map's own keys. A key collected earlier (from this
            // map, or a map met before it breadth first) keeps its definition.
            addNestedKeySpace(mapList);
        } catch (XPathExpressionException ex) {
            logger.warn("Failed constructing keyspace from map document. Exception {} ", ex.getMessage());
            this.keySpace = null;
        }

        return this.keySpace;
    }

    /**
     * Adds the conref's corresponding keys
     *
     * @param mapDocument Current map doc
     * @param nodeList    List of topicref nodes in current map doc having conref or keys attributes
     * @throws XPathExpressionException
     */
    protected void addConRefKeySpace(MapDocument mapDocument, NodeList nodeList) throws XPathExpressionException {
        // Each conref has its own try. One that throws adds no keys, and the rest are still
        // merged.
        for (int i = 0; i < nodeList.getLength(); i++) {
            try {
                org.w3c.dom.Node node = nodeList.item(i);
                if (node instanceof Element) {
                    Element element = (Element) node;
                    String conref = element.getAttribute("conref");
                    if (!StringUtils.isBlank(conref)) {
                        String conrefend = element.getAttribute("conrefend");
                        Map<String, Key> conrefKeys;
                        if (StringUtils.isBlank(conrefend)) {
                            conrefKeys = this.getConRefKeys(mapDocument, conref);
                        } else {
                            conrefKeys = this.getConRefKeys(mapDocument, conref, conrefend);
                        }
                        // An invalid conref yields no keys
                        if (conrefKeys != null) {
                            // The target keySpace must already exist, which rebuildBaseKeySpace
                            // guarantees. A null result means the conref was invalid and adds
                            // nothing.
                            mapDocument.keySpace.putAll(conrefKeys);
                        }

                    }
                }
            } catch (Exception e) {
                logger.error("Something went wrong. Could not fetch conref KeySPace", e);
            }
        }

    }

    /**
     * Gets the keys from a conref in the map document.
     *
     * @param mapDocument Current map doc
     * @param conref      Conref attribute in the current map doc
     * @return Keys collected from conreffing map
     * @throws XPathExpressionException
     */
    public Map<String, Key> getConRefKeys(MapDocument mapDocument, String conref) throws XPathExpressionException {

        // This returns null, not an empty map, when the conref does not point at a valid map id.
        // Callers treat null as "no keys".
        MapDocument childMapDocument = domUtils.getMapDocument(mapDocument, conref);
        if (!domUtils.hasValidConrefMapId(childMapDocument, conref)) {
            return null;
        }
        String id = domUtils.getConrefId(conref);
        org.w3c.dom.Node node = domUtils.getDitaNode(childMapDocument, id);

        Element element = (Element) node;
        return domUtils.getDistinctKeys(element, mapDocument.keySpace, mapDocument.docPath);
    }

    /**
     * Gets the keys from a conref in the map document.
     *
     * @param mapDocument Current map doc
     * @param conref      Conref attribute in the current map doc
     * @param conrefEnd   conrefEnd Attribute in the current map doc
     * @return Keys collected from conreffing map
     * @throws XPathExpressionException
     */
    public Map<String, Key> getConRefKeys(MapDocument mapDocument, String conref, String conrefEnd) throws XPathExpressionException {
        MapDocument childMapDocument = domUtils.getMapDocument(mapDocument, conref);
        if (!domUtils.hasValidConrefMapId(childMapDocument, conref)) {
            return null;
        }
        String conrefId = domUtils.getConrefId(conref);
        String conrefendId = domUtils.getConrefId(conrefEnd);
        org.w3c.dom.Node conrefendNode = domUtils.getDitaNode(childMapDocument, conrefendId);

        // If the conrefend target is missing or invalid, the range is dropped and only the single
        // conref element is used.
        if (conrefendNode == null || !domUtils.hasValidConrefMapId(childMapDocument, conrefEnd)) {
            return getConRefKeys(mapDocument, conref); // ignoring conrefEnd
        }

        // Every element from the conref start to the conrefend is scanned. putAll means a later
        // element's key replaces an earlier one with the same name.
        List<org.w3c.dom.Node> nodeList = domUtils.getDitaNodes(childMapDocument, conrefId, conrefendId);

        Map<String, Key> keyMap = new HashMap<String, Key>();
        for (org.w3c.dom.Node node : nodeList) {
            if (node instanceof Element) {
                Element element = (Element) node;
                keyMap.putAll(domUtils.getDistinctKeys(element, mapDocument.keySpace, mapDocument.docPath));
            }
        }
        return keyMap;
    }

    /**
     * Constructs keyspace and glossary keyspace from node list.
     *
     * @param nodeList topicref nodes in a map doc having conref or keys attributes
     * @throws UnsupportedEncodingException
     */
    protected static void rebuildBaseKeySpace(MapDocument mapDocument, NodeList nodeList) throws UnsupportedEncodingException {
        // Both maps are replaced, which discards anything collected before. This call therefore
        // has to come before any conref or nested-map merge.
        mapDocument.keySpace = new HashMap<String, Key>();
        mapDocument.glossKeySpace = new HashMap<String, String>();

        for (int i = 0; i < nodeList.getLength(); i++) {
            org.w3c.dom.Node node = nodeList.item(i);
            if (node instanceof Element) {
                Element element = (Element) node;
                // Try to get keys from keys attribute.
                String keys = element.getAttribute("keys");
                if (!StringUtils.isBlank(keys)) {
                    String href = URLDecoder.decode(element.getAttribute("href"), mapDocument.getEncoding());
                    List<String> keysArray = Arrays.asList(MiscUtils.split(keys, " "));
                    for (String key : keysArray) {
                        if (!StringUtils.isBlank(href)) {
                            href = mapDocument.getAdjustedAbsolutePath(mapDocument.docPath, href);
                        }
                        // Within one map, the first definition of a key in document order wins.
                        // Later duplicates are ignored here.
                        if (!mapDocument.keySpace.containsKey(key)) {
                            mapDocument.keySpace.put(key, new Key(mapDocument.docPath, href, DomUtils.getXML(element)));
                        }

                        // Only glossref elements feed the glossary keyspace, and again the first
                        // definition wins.
                        if (Utils.hasClass(element, "glossref-d/glossref")
                                && !mapDocument.glossKeySpace.containsKey(key)) {
                            if (StringUtils.isBlank(href)) {
                                mapDocument.glossKeySpace.put(key, PathUtils.getAbsolutePath(mapDocument.docPath, href));
                            } else {
                                mapDocument.glossKeySpace.put(key, href);
                            }
                        }

                    } // keysArray loop
                }
            }
        }
    }

    /**
     * Looks for all nested Maps and builds keyspace for all.
     *
     * @param mapList
     */
    protected void addNestedKeySpace(LinkedList<String> mapList) {
        // This is a breadth-first walk over nested maps. seenPaths makes each path load once,
        // which handles both cycles and maps referenced twice. One ProfileCache is shared across
        // the whole walk.
        ProfileCache cache = new ProfileCache();
        HashMap<String, Boolean> seenPaths = new HashMap<String, Boolean>();
        while (!mapList.isEmpty()) {
            String childMap = mapList.poll();
            MapDocument mapDoc = null;
            if (!seenPaths.containsKey(childMap)) {
                seenPaths.put(childMap, true);
                try {
                    // A JCR-sourced map loads each child through the same session with that
                    // child's own parser. Otherwise the child is read from disk with this
                    // document's parser.
                    if (this.source == REPO_NODE) {
                        Node childNode = this.fileNode.getSession().getNode(childMap);
                        mapDoc = new MapDocument(childNode, cache.getDomParserFromNode(childNode));
                    } else {
                        mapDoc = new MapDocument(childMap, this.parser);
                    }
                    NodeList nodeList = (NodeList) mapDoc.query("//*[contains(@class, 'map/topicref') and @conref]|//*[contains(@class, 'map/topicref') and @keys and not(@keyref)]", XPathConstants.NODESET);
                    rebuildBaseKeySpace(mapDoc, nodeList);
                    addConRefKeySpace(mapDoc, nodeList);
                    mapDoc.keySpace.forEach(this.keySpace::putIfAbsent);
                    mapDoc.glossKeySpace.forEach(this.glossKeySpace::putIfAbsent);
                } catch (SAXException | IOException | RepositoryException | ParserConfigurationException | XPathExpressionException e) {
                    logger.warn("Error: Failed to process nested map {} for keyspace computation. Error {}", childMap, e);
                }
                // A child that failed to load adds no keys and its own children are not followed.
                // It stays in seenPaths, so it is not retried.
                if (mapDoc == null) {
                    continue;
                }
                NodeList children = null;
                try {
                    children = (NodeList) mapDoc.query("//*[contains(@class, 'map/topicref') and @format='ditamap']", XPathConstants.NODESET);
                } catch (XPathExpressionException e) {
                    logger.warn("Error: Failed to obtain nested maps list from {}", mapDoc.docPath, e);
                    // This break ends the entire walk, not just this map, and any maps still
                    // queued are skipped.
                    break;
                }
                for (int i = 0; i < children.getLength(); i++) {
                    org.w3c.dom.Node child = children.item(i);
                    if (child instanceof Element) {
                        Element element = (Element) child;
                        // Try to get relative path of the related topic from
                        // href attribute.
                        String href;
                        try {
                            // Child hrefs are decoded with the root map's encoding.
                            href = URLDecoder.decode(element.getAttribute("href"), this.getEncoding());
                        } catch (UnsupportedEncodingException e) {
                            logger.warn("Error: Failed to decode href attribute {}", element.getAttribute("href"), e);
                            continue;
                        }
                        // A child's href is resolved against the child map's path, not the root's.
                        mapList.offer(getAdjustedAbsolutePath(childMap, href));
                    }
                } // loop on child map-refs
            }
        }
    }

    /**
     * Gets the table of contents associated with this map.
     *
     * @return Table of Contents
     * @throws UnsupportedEncodingException
     */
    public List<MapTOCEntry> getTOC() throws UnsupportedEncodingException {
        if (this.toc != null) {
            return this.toc;
        }

        try {
            // Only direct topicref children of the root map are read here. Deeper levels are built
            // recursively by MapTOCEntry.
            NodeList topicRefs = (NodeList) super.query("/*[contains(@class, 'map/map')]/*[contains(@class, 'map/topicref')]", XPathConstants.NODESET);

            this.toc = new ArrayList<>();
            for (int i = 0; i < topicRefs.getLength(); i++) {
                org.w3c.dom.Node node = topicRefs.item(i);
                if (node instanceof Element) {
                    Element element = (Element) node;

                    MapTOCEntry entry = new MapTOCEntry(element, null);
                    if (Utils.hasClass(element, "map/topicref")) // <-- Not necessary, just an additional caution
                    {
                        // Topicgroups, topicsets and resource-only entries are not listed
                        // themselves; their children are spliced in at this level. MapTOCEntry
                        // applies the same rule, so keep the two in sync.
                        if (Utils.hasClass(element, "map/topicref mapgroup-d/topicgroup") || Utils.hasClass(element, "map/topicref mapgroup-d/topicset") || "resource-only".equals(entry.processingRole)) {
                            // Skip this level and add the entries from one level down to our parent
                            this.toc.addAll(entry.entries);
                        } else {
                            this.toc.add(entry);
                        }
                    }
                }
            }

        } catch (XPathExpressionException ex) {
            // Ignore gracefully
            logger.warn("Failed reading TOC from map document. Exception {} ", ex.getMessage());
            // Leaving toc null means the next call tries again.
            this.toc = null;
        }

        return this.toc;
    }

    /**
     * Gets the glossary key space.
     *
     * @return Glossary key space map
     * @throws IOException
     */
    public Map<String, String> getGlossaryKeySpace() throws IOException {
        if (this.glossKeySpace != null) {
            return this.glossKeySpace;
        }

        // This happens to build the glossKeySpace :)
        this.getKeySpace();
        return this.glossKeySpace;
    }

    /**
     * @param basePath  Path of a doc relative to whose parent the addOnPath is
     *                  to be appended
     * @param addOnPath Relative to which we are creating the absolutePath
     * @return
     */
    public String getAdjustedAbsolutePath(String basePath, String addOnPath) {
        // The computed path is the fallback. When a live JCR session exists and the reference
        // resolves to a node, that node's path is returned instead.
        String absPath = PathUtils.getAbsolutePath(basePath, addOnPath);
        com.adobe.fmdita.uuid.Reference href = ReferenceFactory.getInstance().getReference(basePath, addOnPath);
        try {
            if (fileNode != null && fileNode.getSession().isLive()) {
                Node node = href.getNode(fileNode.getSession());
                if (node != null) {
                    return node.getPath();
                }
            }
        } catch (RepositoryException e) {
            // A lookup failure is logged at debug level only, and the computed path is used.
            logger.debug("Could not find the absolute path for {} relative to {}.", addOnPath, basePath, e);
        }
        // For disk maps, separators are converted to the platform's form; for example,
        // "maps/sub.ditamap" becomes "maps\sub.ditamap" on Windows.
        return this.source == DISK_FILE ? FilenameUtils.separatorsToSystem(absPath) : absPath;
    }

    /**
     * Gets the serialized string for this doc
     *
     * @return String of this DITA Doc
     * @throws RepositoryException
     * @throws FileNotFoundException
     * @throws DitaException
     */
    public String getSerialized() throws RepositoryException, FileNotFoundException, DitaException {
        if (this.source == REPO_NODE) {
            return XUtils.convertStreamToString(this.getInputStream(fileNode));
        } else if (this.source == DISK_FILE) {
            return XUtils.convertStreamToString(new FileInputStream(docPath));
        } else {
            // Source is neither JCR nor disk
            return null;
        }
    }

}
