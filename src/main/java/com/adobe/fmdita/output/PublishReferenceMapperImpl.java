package com.adobe.fmdita.output;

import com.adobe.fmdita.common.DomUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.XMLSecureParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * Persists mapping information for published topic pages. It contains the
 * unique referenceID identifying a topic page and the context specific ID
 * referencing the context within which this topic page resides. Additionally
 * to remember under which map this page has been published it persists as a
 * third value the mapID this mapping refers to.
 * </p>
 */
public class PublishReferenceMapperImpl implements PublishReferenceMapper {
	/**
	 * Stored layout is <references latest="yes|no">, holding <reference> elements that each
	 * contain <map>, <preset> and <topic>. preset holds the contextID and topic holds the
	 * referenceID.
	 */
	public static final String ROOT_NODE = "references";

	public static final String REFERENCE_NODE = "reference";

	public static final String MAP_NODE = "map";

	public static final String PRESET_NODE = "preset";

	public static final String LATEST_ATTRIBUTE = "latest";

	public static final String YES_ATTRIBUTE_VALUE = "yes";

	public static final String NO_ATTRIBUTE_VALUE = "no";

	public static final String TOPIC_NODE = "topic";

	/**
	 * Seed document with an empty root; writeSettings adds the latest attribute and the reference
	 * elements to it.
	 */
	public static final String XML_INIT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><"
			+ ROOT_NODE + "> </" + ROOT_NODE + ">";

	protected static final Logger log = LoggerFactory.getLogger(PublishReferenceMapperImpl.class);

	private String path = StringUtils.EMPTY;

	private boolean useLatestOutput = false;

	private Session session;

	/**
	 * Keyed by uuid. getEntries returns the live entry set, not a copy.
	 */
	private final Map<String, PublishReference> mappings = new HashMap<String, PublishReference>();

	/**
	 * path stays empty and session null, and no settings are read. readSettings then returns at
	 * the blank-path check without touching the session.
	 */
	public static PublishReferenceMapper getInstance() {
		return new PublishReferenceMapperImpl();
	}

	/**
	 * This method is meant to be called before publishing. It creates an instance
	 * of the Publish Reference Mapper and initializes it using the information in
	 * the path under the given session.
	 * 
	 * @param path    a String containing the path to settings
	 * @param session an interface representing a JCR session, which is intended to
	 *                be used for a single-threaded flow of a given piece of work
	 *                (such as a remote request)
	 * @return PublishReferenceMapper
	 */
	public static PublishReferenceMapper getInstance(String path, Session session) {
		PublishReferenceMapperImpl mapper = new PublishReferenceMapperImpl();
		mapper.path = path;
		mapper.session = session;
		// Init the mapped presets options
		mapper.readSettings();
		return mapper;
	}

	/**
	 * Returns false for an empty path or on any error, which is logged. Only the values are
	 * written, not the map keys; after a reload, each entry is keyed by its referenceID.
	 */
	public static boolean writeSettings(String path, PublishReferenceMapper mapper, Session session) {
		try {
			if (StringUtils.isEmpty(path)) {
				log.info("Crossmap preset setting path is empty");
				return false;
			}
			InputStream stream = new ByteArrayInputStream(XML_INIT.getBytes(StandardCharsets.UTF_8));
			Document doc = PublishReferenceMapperImpl.readFromStream(stream);
			Element root = doc.getDocumentElement();
			root.setAttribute(LATEST_ATTRIBUTE,
					(mapper.useLatest() ? YES_ATTRIBUTE_VALUE : NO_ATTRIBUTE_VALUE));
			// Each entry becomes a reference element under the root, in the set's iteration order.
			mapper.getEntries().stream().forEach(entry -> {
				PublishReferenceMapperImpl.addItem(doc, entry.getValue());
			});
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);
			final String xmlString = writer.getBuffer().toString();
			NodeUtils.createNTFile(session, path, xmlString, true);
			return true;
		} catch (Exception e) {
			log.warn("Error: writing Crossmap settings", e);
			return false;
		}
	}

	private static void addItem(Document doc, PublishReference ref) {
		Element refNode = doc.createElement(REFERENCE_NODE);
		doc.getDocumentElement().appendChild(refNode);
		Element mapNode = doc.createElement(MAP_NODE);
		mapNode.setTextContent(ref.getMapID());
		refNode.appendChild(mapNode);
		Element presetNode = doc.createElement(PRESET_NODE);
		presetNode.setTextContent(ref.getContextID());
		refNode.appendChild(presetNode);
		Element topicNode = doc.createElement(TOPIC_NODE);
		topicNode.setTextContent(ref.getReferenceID());
		refNode.appendChild(topicNode);
	}

	@Override
	public Set<Map.Entry<String, PublishReference>> getEntries() {
		return mappings.entrySet();
	}

	/**
	 * Sets a flag indicating whether the latest output should be used. If this is
	 * set to false, an older output might be selected in case it already has been
	 * published. 
	 * @param value is a flag indicating if the latest version should be used
	 */
	@Override
	public void setLatest(boolean value) {
		useLatestOutput = value;
		return;
	}

	/**
	 * Flag indicating whether the latest output should always be used for this map or whether an older override can be used.
	 * @return true if latest version of the output should be used, otherwise false
	 */
	@Override
	public boolean useLatest() {
		return useLatestOutput;
	}

	/**
	 * Reads the settings file at the configured path, if it exists in the
	 * repository, and loads its references.
	 */
	@Override
	public void readSettings() {
		try {
			log.debug("Reading crossmap preset settings from path:: {}", this.path);
			// If path is Empty/null or node does not exist return earlier
			if (StringUtils.isBlank(path) || !session.nodeExists(path)) {
				log.warn("Cross map settings path is not valid or does not exist.");
				return;
			} else {
				Node node = session.getNode(path);
				Document doc = read(node);
				// Adds to mappings without clearing them first. The same referenceID read twice
				// keeps the last reference.
				getSettings(session, doc);
			}
		} catch (Exception e) {
			log.warn("Error: Failed to read preset options for cross-map linking", e);
		}
	}

	/**
	 * Reads the root element's latest attribute and the reference entries of
	 * the document into this mapper
	 * 
	 * @param session current JCR session instance
	 * @param xmlDoc  XML Document instance
	 */
	private void getSettings(Session session, Document xmlDoc) {
		Element root = xmlDoc.getDocumentElement();
		String latest = root.getAttribute(LATEST_ATTRIBUTE);
		// "yes" in any case turns latest on. A missing attribute reads as "", which gives false.
		this.setLatest(YES_ATTRIBUTE_VALUE.equalsIgnoreCase(latest));
		// Matches reference elements at any depth, not only direct children of the root.
		NodeList refNodes = xmlDoc.getElementsByTagName(REFERENCE_NODE);
		DomUtils.nodeListToStream(refNodes).forEach(reference -> {
			PublishReference ref = new PublishReference();
			DomUtils.nodeListToStream(reference.getChildNodes()).forEach(property -> {
				String name = property.getNodeName();
				// Text is trimmed. setData ignores child names it does not know, such as
				// whitespace text nodes.
				String data = StringUtils.trim(property.getTextContent());
				this.setData(session, name, data, ref);
			});
			// A reference without a topic child is stored under the null key, which HashMap
			// allows.
			setReference(ref.getReferenceID(), ref);
		});
	}

	/**
	 * Reading the content as stream of binary data.
	 * 
	 * @param node JCR node
	 * @return Document XML Document
	 * @throws RepositoryException RepositoryException
	 * @throws ParserConfigurationException ParserConfigurationException
	 * @throws SAXException SAXException
	 * @throws IOException ioException
	 */
	private Document read(Node node) throws RepositoryException, ParserConfigurationException, SAXException, IOException {
		// Expects an nt:file layout, with the content in jcr:content/jcr:data.
		try (InputStream stream = node.getNode("jcr:content").getProperty("jcr:data").getBinary()
				.getStream()) {
			return PublishReferenceMapperImpl.readFromStream(stream);
		}
	}

	/**
	 * Parses the XML stream into a Document using a secure
	 * DocumentBuilder
	 * 
	 * @param stream input stream
	 * @return Document XML document
	 * @throws ParserConfigurationException ParserConfigurationException
	 * @throws SAXException SAXException
	 * @throws IOException ioException
	 */
	private static Document readFromStream(InputStream stream)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = XMLSecureParser.getSecureParserNonValidating();
		dbf.setValidating(false);
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://xml.org/sax/features/namespaces", false);
		dbf.setFeature("http://xml.org/sax/features/validation", false);
		DocumentBuilder builder = dbf.newDocumentBuilder();
		return builder.parse(stream);
	}	

	/**
	 * setData to Preset reference attribute values for PublishReference instance
	 * @param session Session
	 * @param name element name
	 * @param data data
	 * @param ref PublishReference 
	 * @return PublishReference
	 */
	private PublishReference setData(Session session, String name, String data, PublishReference ref) {
		// Element names must match exactly, including case. The same ref is returned, so calls can
		// be chained.
		if (MAP_NODE.equals(name)) {
			ref.setMapID(data);
		} else if (PRESET_NODE.equals(name)) {
			ref.setContextID(data);
		} else if (TOPIC_NODE.equals(name)) {
			ref.setReferenceID(data);
		}
		return ref;
	}

	@Override
	public PublishReference getReference(String uuid) {
		return mappings.get(uuid);
	}

	@Override
	public void setReference(String uuid, PublishReference reference) {
		mappings.put(uuid, reference);
	}

}
