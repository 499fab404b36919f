package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.Key;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.common.XPathStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers: reading and writing XML, and following the conrefs of a map to the key definitions
 * they pull in. A map conref is "file.ditamap#id" or "file.ditamap#mapid/id"; "#id" points into
 * the same map.
 */
public class DomUtils {

    private static final Logger log = LoggerFactory.getLogger(DomUtils.class);

    /** The map that a conref points to: the current one for "#...", null when it cannot be loaded. */
    public MapDocument getMapDocument(MapDocument current, String conref) {
        String file = PathUtils.getURLWithoutBookmark(conref);
        if (StringUtils.isEmpty(file)) {
            return current;
        }
        String path = current.getAdjustedAbsolutePath(current.getDocPath(), file);
        if (path.equals(current.getDocPath())) {
            return current;
        }
        try {
            Node fileNode = current.getFileNode();
            if (fileNode == null || !fileNode.getSession().nodeExists(path)) {
                log.debug("Conref target {} of {} is not in the repository", path, current.getDocPath());
                return null;
            }
            return new MapDocument(fileNode.getSession().getNode(path));
        } catch (Exception e) {
            log.warn("Unable to load map {} for conref {}", path, conref, e);
            return null;
        }
    }

    /**
     * True when the map is there and the conref names an element id; a "mapid/" part before the id
     * must be the id of that map.
     */
    public boolean hasValidConrefMapId(MapDocument map, String conref) throws XPathExpressionException {
        String fragment = PathUtils.getBookmark(conref, false);
        if (map == null || StringUtils.isEmpty(fragment)) {
            return false;
        }
        int slash = fragment.indexOf('/');
        return slash < 0 || fragment.substring(0, slash).equals(map.query(XPathStore.MAP_ID_ATTR, XPathConstants.STRING));
    }

    /** The element id of a conref: "m.ditamap#mapid/t1" and "#t1" give "t1". */
    public String getConrefId(String conref) {
        String fragment = StringUtils.defaultString(PathUtils.getBookmark(conref, false));
        return fragment.substring(fragment.indexOf('/') + 1);
    }

    /** The topicref of the map with this id, or null. */
    public org.w3c.dom.Node getDitaNode(MapDocument map, String id) throws XPathExpressionException {
        return (org.w3c.dom.Node) map.query(XPathStore.GET_NODE_BY_ID.replace("{0}", "'" + id + "'"), XPathConstants.NODE);
    }

    /** The topicref with the start id and its following siblings up to the one with the end id. */
    public List<org.w3c.dom.Node> getDitaNodes(MapDocument map, String startId, String endId) throws XPathExpressionException {
        List<org.w3c.dom.Node> nodes = new ArrayList<>();
        org.w3c.dom.Node end = getDitaNode(map, endId);
        for (org.w3c.dom.Node node = getDitaNode(map, startId); node != null; node = node.getNextSibling()) {
            nodes.add(node);
            if (node == end) {
                break;
            }
        }
        return nodes;
    }

    /**
     * The keys that the element and the topicrefs inside it define and that the key space does not
     * hold yet; within the element, the first definition of a key wins.
     */
    public Map<String, Key> getDistinctKeys(Element element, Map<String, Key> keySpace, String docPath) {
        Map<String, Key> keys = new HashMap<>();
        if (element == null) {
            return keys;
        }
        List<Element> definitions = new ArrayList<>();
        definitions.add(element);
        NodeList descendants = element.getElementsByTagName("*");
        for (int i = 0; i < descendants.getLength(); i++) {
            definitions.add((Element) descendants.item(i));
        }
        for (Element definition : definitions) {
            String href = definition.getAttribute("href");
            if (!StringUtils.isBlank(href)) {
                href = PathUtils.getAbsolutePath(docPath, PathUtils.decodeIfInternal(href, null));
            }
            for (String key : MiscUtils.split(definition.getAttribute("keys").trim(), "\\s+")) {
                if ((keySpace == null || !keySpace.containsKey(key)) && !keys.containsKey(key)) {
                    keys.put(key, new Key(docPath, href, getXML(definition)));
                }
            }
        }
        return keys;
    }

    /** The element as XML text, without an XML declaration; "" when it cannot be written. */
    public static String getXML(Element element) {
        try {
            StringWriter writer = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            log.warn("Unable to serialize element {}", element.getNodeName(), e);
            return "";
        }
    }

    /** Parses XML text, resolving no external entities. */
    public static Document loadXML(String xml) throws ParserConfigurationException, SAXException, IOException {
        return XMLSecureParser.getSecureParserNonValidating().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }

    public static Stream<org.w3c.dom.Node> nodeListToStream(NodeList nodeList) {
        return IntStream.range(0, nodeList.getLength()).mapToObj(nodeList::item);
    }

    /** The document with this id on its root element, keeping its DOCTYPE. */
    public InputStream addIdToXML(InputStream stream, String id) throws IOException, SAXException, ParserConfigurationException {
        Document document = XMLSecureParser.getSecureParserNonValidating().newDocumentBuilder().parse(stream);
        document.getDocumentElement().setAttribute("id", id);
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DocumentType doctype = document.getDoctype();
            if (doctype != null) {
                if (doctype.getPublicId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
                }
                if (doctype.getSystemId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
                }
            }
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return new ByteArrayInputStream(out.toByteArray());
        } catch (TransformerException e) {
            throw new IOException("Unable to write document with id " + id, e);
        }
    }
}
