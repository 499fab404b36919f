/*
 * Loads a DITA topic or map into a normalized DOM, from a repository node, a JcrResource, a disk
 * file or an input stream, and answers questions about it through XPath. All lookups go through
 * the synchronized query method, which shares one XPath object over the document. The title and
 * document type are worked out on first request and cached in fields. Keydef targets are gathered
 * as a side effect of the reference scans, so getKeyDefTargets means something only after
 * getReferences or getAllRelTableTopicRefs has run. The document can be serialized back to a
 * stream in its input encoding.
 */
package com.adobe.fmdita.ditacore;

import com.adobe.fmdita.common.ConrefResolver;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.exception.DitaException;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.InputStreamReader;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.tika.io.IOUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * DitaDoc wraps in-memory object for a dita document.
 * DitaDoc will be created from a resource underlying a Node
 * DitaDoc object will be used for both topics & maps.
 */
public class DitaDoc {

    /**
     * Built from getClass(), so a subclass logs under its own class name.
     */
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    // Document sources
    protected static final int REPO_NODE = 100;
    /**
     * Values stored in the source field. The stream constructor leaves source at -1, and the
     * Document/XPath constructor leaves it at the int default of 0.
     */
    protected static final int DISK_FILE = 200;

    protected Document innerDocument;
    protected XPath xPathQuery;
    protected String docTitle;
    /**
     * Stays null until getDocumentType finds a map or topic root.
     */
    protected DocumentType documentType;
    protected DomParser parser;
    /**
     * Repository or disk path of the document, or null when it was built from a bare stream or
     * DOM. It is also handed to the conref resolver and used in log messages.
     */
    protected String docPath;
    protected int source;

    /**
     * Read only by getTitle for topics. It stays null until setConrefResolver is called.
     */
    protected ConrefResolver conrefResolver = null;
    /**
     * Stays null until a reference scan sees its first href. It holds the bookmark-free targets of
     * keydef elements that no later non-keydef element points at.
     */
    private List<String> keyDefTargets = null;

    /**
     * Closes iStream after the parse, also when it fails. docPath stays null and source -1 unless
     * a chained constructor sets them.
     */
    public DitaDoc(InputStream iStream, DomParser parser) throws SAXException, IOException {
        this.parser = parser;
        try {
            this.innerDocument = parser.parse(iStream);
        } finally {
            iStream.close();
        }
        // Normalize the XML
        // "Puts all Text nodes in the full depth of the sub-tree under this Node, including attribute nodes, into a "normal" form where only structure (e.g., elements, comments, processing instructions, CDATA sections, and entity references) separates Text nodes, i.e., there are neither adjacent Text nodes nor empty Text nodes."
        innerDocument.getDocumentElement().normalize();
        // Each instance owns its own XPath object, and query serializes access to it.
        xPathQuery = XPathFactory.newInstance().newXPath();
        documentType = null; // lazy load this
        docPath = null;
        source = -1;
    }

    public DitaDoc(JcrResource res) throws ApplicationException {
        try {
            this.innerDocument = res.readResourceAsDoc();
            this.innerDocument.getDocumentElement().normalize();
            this.xPathQuery = XPathFactory.newInstance().newXPath();
            this.docPath = res.getPath();
            this.source = REPO_NODE;
            this.documentType = null; // lazy load this
        } catch (Exception e) {
            // Any failure, including a document without a root element, is rethrown as
            // ApplicationException with the cause kept.
            throw new ApplicationException(e.getMessage(), e);
        }
    }

    public DitaDoc(Node fileNode)
            throws RepositoryException, ParserConfigurationException, SAXException, IOException {
        // Uses the shared ProfileCache singleton to pick the parser.
        this(fileNode, ProfileCache.getInstance());
    }

    public DitaDoc(Node fileNode, ProfileCache cache)
            throws RepositoryException, ParserConfigurationException, SAXException, IOException {

        // Reads the node against itself as path base. The next line then replaces the path the
        // resource reported with the node's own JCR path.
        this(fileNode, fileNode, cache);
        this.docPath = fileNode.getPath();
        this.source = REPO_NODE;
    }

    public DitaDoc(Node fileNode, Node pathBase)
            throws RepositoryException, ParserConfigurationException, SAXException, IOException {

        this(fileNode, pathBase, ProfileCache.getInstance());
    }

    /**
     * Wraps an already parsed DOM without normalizing it. docPath stays null, source stays 0, and
     * the XPath object comes from the caller.
     */
    public DitaDoc(Document document, XPath xPath) {
        this.innerDocument = document;
        this.xPathQuery = xPath;
    }

    public DitaDoc(Node fileNode, Node pathBase, ProfileCache cache)
            throws RepositoryException, ParserConfigurationException, SAXException, IOException {

        Session session = fileNode.getSession();
        // The parser profile and the resource path come from pathBase, while the bytes come from
        // fileNode. This lets a version's content be read under its base asset's path and profile.
        DomParser parser = cache.getDomParserFromNode(pathBase);

        ResourceFactory rf = ResourceFactory.getInstance(session);
        String path = pathBase.getPath();
        // Resolves pathBase's path into a JcrResource through the resource factory for this
        // session.
        JcrResource res = ReferenceFactory.getInstance().getReference(null, path).accept(rf);
        InputStreamReader reader = new JcrInputStreamReader(fileNode);
        res.setReader(reader);
        try {
            // In UUID mode the resource parses the content itself. Otherwise the profile parser
            // reads the raw stream from fileNode.
            if (Environment.isUUID()) {
                this.innerDocument = res.readResourceAsDoc();
            } else {
                this.innerDocument = parser.parse(reader.read());
            }
        } catch (Exception ex) {
            // Every read or parse failure surfaces as a SAXException wrapping the cause.
            throw new SAXException(ex);
        }

        this.innerDocument.getDocumentElement().normalize();
        this.xPathQuery = XPathFactory.newInstance().newXPath();
        this.docPath = res.getPath();
        this.source = REPO_NODE;
        this.documentType = null; // lazy load this
        // Version mapping runs only outside UUID mode, and only when fileNode and pathBase differ.
        // It casts fileNode's parent to a JCR Version. Any failure there, including that cast, is
        // only logged, and the unmapped document is kept.
        if (!Environment.isUUID()) {
            try {
                if (!fileNode.getPath().equals(pathBase.getPath())) {
                    // UUID-based Version Mapping kicks in only if Node and pathBase are not same.
                    PostProcessVersion.applyUUIDVersionMapping(this, (Version) fileNode.getParent());
                }
            } catch (Exception e) {
                LOG.error("Failed to apply UUIDVersionMapping for: " + fileNode.getPath(), e);
            }
        }
    }

    public DitaDoc(String diskPath, DomParser parser) throws SAXException, IOException, DitaException {
        // The extension is checked before the file is opened, so a wrong extension throws
        // DitaException without touching the disk. The chained constructor closes the stream.
        this(getInputStream(diskPath), parser);
        this.docPath = diskPath;
        this.source = DISK_FILE;
    }

    protected static InputStream getInputStream(Node fileNode) throws RepositoryException, DitaException {
        validateFile(fileNode.getPath());
        // Streams the jcr:data binary of the original rendition under the node's jcr:content.
        return fileNode.getNode("jcr:content/renditions/original/jcr:content")
                .getProperty("jcr:data").getBinary().getStream();
    }

    protected static InputStream getInputStream(Node fileNode, Node pathBase) throws RepositoryException, DitaException {
        // The extension is checked on pathBase's path, while the content is read from fileNode.
        validateFile(pathBase.getPath());
        return fileNode.getNode("jcr:content/renditions/original/jcr:content")
                .getProperty("jcr:data").getBinary().getStream();
    }

    protected static InputStream getInputStream(String diskPath) throws FileNotFoundException, DitaException {
        validateFile(diskPath);
        return new FileInputStream(diskPath);
    }

    protected static void validateFile(String path) throws DitaException {
        // The extension comes back without its dot: 'maps/guide.ditamap' yields 'ditamap', which
        // must be in the DITA extension set.
        String extn = FilenameUtils.getExtension(path);
        if (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(extn)) {
            throw new DitaException("Input not a valid DITA document.");
        }
    }

    public String getTitle() {

        // Any non-null cached value is returned, including an empty title.
        if (docTitle != null)
            return docTitle;

        try {
            switch (getDocumentType()) {
                case MAP:
                    // For maps the text of the title child wins. The map's own title attribute is
                    // used only when that text is empty.
                    docTitle = (String) query("string(/*[contains(@class, 'map/map')]/*[contains(@class, 'topic/title')])",
                            XPathConstants.STRING);
                    if (docTitle.isEmpty()) // pick title from <map> tag
                        docTitle = (String) query("string(/*[contains(@class, 'map/map')]/@title)",
                                XPathConstants.STRING);
                    break;
                case TOPIC:
                    if (conrefResolver != null) {
                        // Resolve a conref on the topic title when a resolver is set
                        org.w3c.dom.Node title = (org.w3c.dom.Node) query(
                                "/*[contains(@class, 'topic/topic')]/*[contains(@class, 'topic/title')]",
                                XPathConstants.NODE);
                        // A missing or non-element title node leaves docTitle null, so the plain
                        // XPath text below is used.
                        if (title instanceof Element) {
                            docTitle = resolveConref((Element)title);
                        }
                    }
                    // resolveConref returns null only when the title has no conref attribute. A
                    // failed or empty resolution returns an empty string, which is kept and skips
                    // this fallback.
                    if(docTitle == null){
                        docTitle = (String) query("string(/*[contains(@class, 'topic/topic')]/*[contains(@class, 'topic/title')])",
                            XPathConstants.STRING);
                    }
                    break;
                default:
                    // Any other type, such as UNKNOWN, caches an empty title.
                    docTitle = "";
                    break;
            }
        } catch (XPathExpressionException ex) {
            LOG.warn("Failed reading the `title` from map object. Exception: " + ex.getMessage());
            // Leaving the cache null rather than empty lets the next call retry the lookup.
            docTitle = null;

        }

        return docTitle;
    }

    /**
     * For each attribute name, gathers that attribute's values on every element, splits them on
     * whitespace, removes duplicates, and stores them comma-joined under the name. Example:
     * platform="win mac" and platform="mac" give "win,mac" or "mac,win", since HashSet order is
     * not fixed. A name with no values gets no key. Any failure stops the loop and returns what
     * was built so far.
     */
    public JSONObject getAttrValList(List<String> attributes) {
        JSONObject json = new JSONObject();
        try {
            for (String attribute : attributes) {
                Set<String> valList = new HashSet<>();
                // The name is pasted into the XPath as is, so it must form a valid attribute step.
                NodeList nl = (NodeList) this.query("//*/@" + attribute, XPathConstants.NODESET);
                int length = nl.getLength();
                for (int i = 0; i < length; i++) {
                    Attr attr = (Attr) nl.item(i);
                    String value = attr.getValue();
                    valList.addAll(Arrays.asList(MiscUtils.split(value,"\\s+")));
                }
                if(valList.size() > 0){
                    json.put(attribute, String.join(",", valList));
                }
            }
        } catch (Exception e) {
            LOG.warn("Failed while getting the attribute value list. Exception: " + e.getMessage());
        }
        return json;
    }

    public DocumentType getDocumentType() {
        // Only a non-null result is cached. A root that matches no rule leaves documentType null,
        // so it is recomputed on every call and null is returned.
        if (documentType != null)
            return documentType;
        Element rootElement = innerDocument.getDocumentElement();
        String elClass = rootElement.getAttribute("class");

        // a <dita> root is treated as a map
        if ("dita".equals(rootElement.getNodeName())) {
            documentType = DocumentType.MAP;
        } else if (elClass.contains("map/map")) {
            documentType = DocumentType.MAP;
        } else if (elClass.contains("topic/topic")) {
            documentType = DocumentType.TOPIC;
        }
        return documentType;
    }

    public String getEncoding() {
        // getInputEncoding is null when the DOM was not parsed from input, hence the UTF-8
        // default.
        return this.innerDocument.getInputEncoding() == null ? "UTF-8"
                : this.innerDocument.getInputEncoding();
    }

    /**
     * Synchronized because every call reuses the single xPathQuery object, and JAXP XPath objects
     * are not thread-safe. reset clears any resolvers left over from earlier use. The expression
     * is compiled anew on each call.
     */
    public synchronized Object query (String strQuery, QName returnType)
            throws XPathExpressionException {

        xPathQuery.reset();
        return xPathQuery.compile(strQuery).evaluate(innerDocument, returnType);
    }

    /**
     * Linear scan using Reference.isRefEqual, so each duplicate check costs O(n), and building a
     * list of n references costs O(n²).
     */
    private boolean isPresentInForwardReference(List<Reference> forwardReferences, Reference ref) {
        for (int i = 0; i < forwardReferences.size(); i++) {
            Reference currentRef = forwardReferences.get(i);
            if (currentRef.isRefEqual(ref))
                return true;
        }
        return false;
    }

    /**
     * Collects references from topicrefs inside relationship-table cells, one per non-empty href,
     * conref, keyref or conkeyref, skipping duplicates by isRefEqual. It then drops any reference
     * equal to the href of a topicref directly under the root map. Returns null, not an empty
     * list, when XPath or decoding fails.
     */
    public List<Reference> getAllRelTableTopicRefs() {
        List<Reference> forwardReferences = new ArrayList<>();
        try {
            NodeList refNodes = (NodeList) query("//*[contains(@class, 'map/relcell')]/*[contains(@class, 'map/topicref')]", XPathConstants.NODESET);
            NodeList children = (NodeList) query("/*[contains(@class, 'map/map')]/*[contains(@class, 'map/topicref')]", XPathConstants.NODESET);
            String enc = getEncoding();
            for (int index = 0; index < refNodes.getLength(); index++) {
                Element element = (Element) refNodes.item(index);
                // getAttribute yields an empty string for a missing attribute, which decodes to
                // empty and is skipped below. URLDecoder turns '%20' and '+' into spaces, so
                // 'my%20topic.dita' becomes 'my topic.dita'.
                String href = URLDecoder.decode(element.getAttribute("href"), enc).trim();
                String conRef = URLDecoder.decode(element.getAttribute("conref"), enc).trim();
                String keyRef = URLDecoder.decode(element.getAttribute("keyref"), enc).trim();
                String conKeyRef = URLDecoder.decode(element.getAttribute("conkeyref"), enc).trim();

                if (!href.isEmpty()) {
                    // Records or drops the keydef target before the reference is checked for
                    // duplicates.
                    editKeyDefTargets(href, element);
                    Reference ref = new Reference(href, Reference.ReferenceType.HREF);
                    if (!isPresentInForwardReference(forwardReferences, ref)) {
                        forwardReferences.add(ref);
                    }
                }
                if (!conRef.isEmpty()) {
                    Reference ref = new Reference(conRef, Reference.ReferenceType.CONREF);
                    if (!isPresentInForwardReference(forwardReferences, ref)) {
                        forwardReferences.add(ref);
                    }
                }
                if (!keyRef.isEmpty()) {
                    Reference ref = new Reference(keyRef, Reference.ReferenceType.KEYREF);
                    if (!isPresentInForwardReference(forwardReferences, ref)) {
                        forwardReferences.add(ref);
                    }
                }
                if (!conKeyRef.isEmpty()) {
                    Reference ref = new Reference(conKeyRef, Reference.ReferenceType.CONKEYREF);
                    if (!isPresentInForwardReference(forwardReferences, ref)) {
                        forwardReferences.add(ref);
                    }
                }
                // drop references that are also direct topicrefs of the map
                for(int i = 0; i < children.getLength(); i++) {
                    org.w3c.dom.Node child = children.item(i);
                    if(child instanceof Element) {
                        Element elementmapref = (Element) child;
                        String hreftopic = URLDecoder.decode(elementmapref.getAttribute("href"), getEncoding());
                        Reference ref = new Reference(hreftopic, Reference.ReferenceType.HREF);
                        if(isPresentInForwardReference(forwardReferences, ref)) {
                            // Rebuilds the list without any entry equal to the map-level href.
                            // This pass runs after each relcell element, so the filter is applied
                            // again as the list grows.
                            List<Reference> remainingReferences = new ArrayList<>();
                            for(int j = 0; j < forwardReferences.size(); j++) {
                                if(!forwardReferences.get(j).isRefEqual(ref)) {
                                    remainingReferences.add(forwardReferences.get(j));
                                }
                            }
                            forwardReferences=remainingReferences;
                        }
                    }
                }
            }
        } catch (XPathExpressionException | UnsupportedEncodingException e) {
            LOG.error("Failed to obtain relcel references from {}. Error {}", this.docPath, e.getMessage());
            return null;
        }
        return forwardReferences;
    }

    /**
     * Scans every element that carries href, conref, keyref or conkeyref, plus data when
     * includeVideos is true. It keeps the elements the predicate accepts, or all of them when the
     * predicate is null. Each kept element gives one Reference per non-empty trimmed attribute, in
     * the order data, href, conref, keyref, conkeyref. Unlike getAllRelTableTopicRefs, duplicates
     * are kept. Returns null on XPath or decoding failure.
     */
    public List<Reference> getReferences(Predicate<Element> filterPredicate, boolean includeVideos) {
        List<Reference> forwardReferences = new ArrayList<>();
        String enc = getEncoding();
        try {
            NodeList refNodes = includeVideos ? (NodeList) query(
                    "//*[@href or @conref or @keyref or @conkeyref or @data]",
                    XPathConstants.NODESET)
                    : (NodeList) query("//*[@href or @conref or @keyref or @conkeyref]",
                    XPathConstants.NODESET);

            for (int index = 0; index < refNodes.getLength(); index++) {
                // selection all nodes which has ref attr
                Element element = (Element) refNodes.item(index);

                if (filterPredicate == null || filterPredicate.test(element)) {
                    String href = URLDecoder.decode(element.getAttribute("href"), enc)
                            .trim();
                    String conRef = URLDecoder.decode(element.getAttribute("conref"), enc)
                            .trim();
                    String keyRef = URLDecoder.decode(element.getAttribute("keyref"), enc)
                            .trim();
                    String conKeyRef = URLDecoder.decode(element.getAttribute("conkeyref"), enc)
                            .trim();

                    if (includeVideos) {
                        String data = URLDecoder.decode(element.getAttribute("data"), enc)
                                .trim();
                        // add video links
                        if (!data.isEmpty()) {
                            forwardReferences.add(new Reference(data, Reference.ReferenceType.DATA));
                        }
                    }
                    if (!href.isEmpty()) {
                        // Updates keyDefTargets as a side effect.
                        editKeyDefTargets(href, element);
                        forwardReferences
                                .add(new Reference(href, Reference.ReferenceType.HREF));
                    }
                    if (!conRef.isEmpty()) {
                        forwardReferences
                                .add(new Reference(conRef, Reference.ReferenceType.CONREF));
                    }
                    if (!keyRef.isEmpty()) {
                        forwardReferences
                                .add(new Reference(keyRef, Reference.ReferenceType.KEYREF));
                    }
                    if (!conKeyRef.isEmpty()) {
                        forwardReferences.add(
                                new Reference(conKeyRef, Reference.ReferenceType.CONKEYREF));
                    }
                }
            }
        } catch (XPathExpressionException | UnsupportedEncodingException e) {
            LOG.error("Failed to obtain references from {}. Error {}", this.docPath, e.getMessage());
            return null;
        }
        return forwardReferences;
    }

    /**
     * Strips the bookmark from the href. A keydef element adds the target, and any other element
     * pointing at it removes it, so the result follows document order. Example: a keydef with href
     * 'a.dita#s1' adds 'a.dita', a later topicref with href 'a.dita' removes it, and a keydef
     * after that adds it back. The tag name is compared exactly, not by class.
     */
    private void editKeyDefTargets(String href, Element element) {
        if (keyDefTargets == null) {
            keyDefTargets = new ArrayList<>();
        }
        href = PathUtils.getURLWithoutBookmark(href);
        if (element.getTagName().equals("keydef") && !keyDefTargets.contains(href)) {
            keyDefTargets.add(href);
        }
        if (!element.getTagName().equals("keydef") && keyDefTargets.contains(href)) {
            keyDefTargets.remove(href);
        }
    }

    /**
     * Null until a reference scan has seen an href. Returns the live list, and each further scan
     * keeps updating it.
     */
    public List<String> getKeyDefTargets() {
        return keyDefTargets;
    }

    public List<Reference> getReferences() {
        return getReferences(null, false);
    }

    public List<Reference> getReferences(Boolean includeVideos) {
        return getReferences(null, includeVideos);
    }

    /**
     * Builds one postprocess Reference per element that carries any reference attribute, even when
     * every value is empty. The class attribute is copied and values are decoded but not trimmed.
     * An href with scope 'peer' is also passed to setPeerRef. Returns null on XPath or decoding
     * failure.
     */
    public List<com.adobe.fmdita.postprocess.Reference> getOutRefs() {
        List<com.adobe.fmdita.postprocess.Reference> outrefs = new ArrayList<>();
        String enc = getEncoding();
        try {
            NodeList refNodes = (NodeList) query(
                    "//*[@href or @conref or @keyref or @conkeyref]",
                    XPathConstants.NODESET);

            for (int index = 0; index < refNodes.getLength(); index++) {
                // selection all nodes which has ref attr
                Element element = (Element) refNodes.item(index);

                    com.adobe.fmdita.postprocess.Reference ref = new com.adobe.fmdita.postprocess.Reference();
                    ref._class = element.getAttribute("class");

                    String href = URLDecoder.decode(element.getAttribute("href"), enc);
                    String conRef = URLDecoder.decode(element.getAttribute("conref"), enc);
                    String keyRef = URLDecoder.decode(element.getAttribute("keyref"), enc);
                    String conKeyRef = URLDecoder.decode(element.getAttribute("conkeyref"), enc);
                    String scope = element.getAttribute("scope");

                    if (!href.isEmpty()){
                        ref.href = href;
                    }
                    if (!href.isEmpty() && "peer".equals(scope)){
                        ref.setPeerRef(href);
                    }
                    if (!conRef.isEmpty()){
                        ref.conref = conRef;
                    }
                    if (!keyRef.isEmpty()){
                        ref.keyref = keyRef;
                    }
                    if (!conKeyRef.isEmpty()){
                        ref.conkeyref = conKeyRef;
                    }

                    outrefs.add(ref);

            }
        } catch (XPathExpressionException | UnsupportedEncodingException e) {
            LOG.error("Failed to obtain references from {}. Error {}", this.docPath, e.getMessage());
            return null;
        }
        return outrefs;
    }

    public String getDocPath() {
        return docPath;
    }

    /**
     * Returns the live DOM. Edits change later query and serialize results but do not refresh the
     * cached title or document type.
     */
    public Document getDocument() { return this.innerDocument; }

    /**
     * Serializes the whole document into memory, then encodes it with getEncoding(), the
     * encoding that its XML declaration names.
     */
    public InputStream serialize() throws ApplicationException {
        try {
            StringWriter buffer = new StringWriter();
                OutputFormat format = new OutputFormat(innerDocument);
                XMLSerializer serializer = new XMLSerializer(buffer, format);
                // A standalone value of true writes standalone="yes" into the XML declaration.
                format.setStandalone(true);
                format.setEncoding(getEncoding());
                serializer.setOutputFormat(format);
                serializer.serialize( this.innerDocument );

            // The text is turned back into bytes with the same encoding the serializer declared.
            return IOUtils.toInputStream(buffer.toString(), getEncoding());
        } catch(Exception e){
            throw new ApplicationException("Failed to serialize", e);
        }
    }

    /**
     * Takes effect only if set before getTitle caches a title.
     */
    public void setConrefResolver(ConrefResolver resolver) {
        this.conrefResolver = resolver;
    }

    /**
     * Returns null when the element has no conref, the resolved node's text content when
     * resolution works, and an empty string when the resolver returns null or throws. getTitle
     * depends on this difference between null and empty.
     */
    private String resolveConref(Element element) {

        final String attrName = "conref";
        try{
            if (!element.hasAttribute(attrName)) {
                return null;
            }
            // Passes the element name, the raw conref value and this document's path to the
            // resolver.
            org.w3c.dom.Node resolvedConref = this.conrefResolver.resolveConref(element.getNodeName(),
                    element.getAttribute(attrName), this.docPath);

            if (resolvedConref == null) {
                return "";
            }
            return resolvedConref.getTextContent();

        } catch (Exception e) {
            LOG.error("Couldn't resolve conref: ", e);
        }

        return "";
    }
}
