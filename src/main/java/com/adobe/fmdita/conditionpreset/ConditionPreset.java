/*
 * Holds a condition preset's name, title, default action and a list of prop attribute maps, and
 * moves them between a repository node and a ditaval XML asset stored under that node. getFromNode
 * builds an instance from the node name, the "fmdita-cpTitle" property and the parsed original
 * rendition of "dval.ditaval"; saveToNode writes the title and then regenerates that asset. The
 * first prop element of the file carries the default action and each later prop becomes one entry
 * of ditaVal; saveDitaVal writes them back in the same order and shape, so a read followed by a
 * save keeps this layout. Failures in the ditaval steps are logged rather than thrown.
 */
package com.adobe.fmdita.conditionpreset;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.XMLSecureParser;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.output.Preset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ConditionPreset {
	public String cpName = "";
	public String cpTitle = "";
	/**
	 * Kept when the ditaval cannot be read or its first prop has no action, because getDitaVal
	 * only overwrites it after a successful lookup.
	 */
	public String defaultAction = "exclude";
	/**
	 * Each map holds every attribute of one prop element after the first, keyed by attribute name,
	 * including its action.
	 */
	public List<HashMap<String, String>> ditaVal = new ArrayList<HashMap<String, String>>();

	@Reference
	private ResourceResolverFactory resolverFactory;

	protected static final Logger LOG = LoggerFactory.getLogger(Preset.class);

	/**
	 * returns condition preset details by reading from node
	 *
	 * @param cpNode
	 * @param session
	 * @throws ApplicationException
	 */
	public static ConditionPreset getFromNode(Node cpNode, Session session) throws ApplicationException {
		try {
			ConditionPreset cp = new ConditionPreset();
			cp.cpName = cpNode.getName();
			cp.cpTitle = NodeUtils.getStringProperty(cpNode, "fmdita-cpTitle", "");
			// getDitaVal catches its own errors, so a missing or malformed ditaval does not reach
			// the catch below; the preset comes back with "exclude" and an empty or partial list.
			getDitaVal(cpNode, cp);
			return cp;
		} catch (Exception e) {
			throw new ApplicationException("Failed to get condition preset from node", e);
		}
	}

	/**
	 * Save condition preset details to node
	 *
	 * @param cpNode
	 * @param session
	 * @param resolver
	 * @return false if the node name does not match the preset name or the ditaval is not saved
	 * @throws RepositoryException
	 */
	public boolean saveToNode(Node cpNode, Session session, ResourceResolver resolver) throws RepositoryException {
		// A preset is only written into the node of the same name; on a mismatch nothing on the
		// node is changed.
		if (!cpNode.getName().equals(this.cpName)) {
			return false;
		}
		// The property is only set in the session here; nothing in this method saves the session.
		cpNode.setProperty("fmdita-cpTitle", this.cpTitle);
		// The title is set before the ditaval. A ditaval save failure is logged and returns false,
		// with the new title and the earlier ditaval.
		return saveDitaVal(cpNode, resolver);
	}

	/*
	 * reads the ditaval from node
	 */
	private static void getDitaVal(Node cpNode, ConditionPreset cp) {
		List<HashMap<String, String>> ditaValPropList = new ArrayList<HashMap<String, String>>();
		// Reads the binary of the original rendition, the same location saveDitaVal creates as an
		// asset; try-with-resources closes the stream on every path.
		try (InputStream is = cpNode.getNode("dval.ditaval/jcr:content/renditions/original/jcr:content")
					.getProperty("jcr:data").getStream()) {
			DocumentBuilderFactory dbf = XMLSecureParser.getSecureParser();

			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(is);

			// Returns every prop element in document order at any depth, not only direct children
			// of the root.
			NodeList propList = doc.getElementsByTagName("prop");

			// The first prop supplies the default action; with no prop elements or no action
			// attribute this throws a NullPointerException, which the catch logs, leaving
			// defaultAction unchanged and ditaVal empty.
			cp.defaultAction = propList.item(0).getAttributes().getNamedItem("action").getNodeValue();

			// Starts at 1 to skip the default prop; for example three prop elements give one
			// default action and two maps.
			for (int i = 1; i < propList.getLength(); i++) {
				HashMap<String, String> attrMap = new HashMap<String, String>();
				org.w3c.dom.Node propNode = propList.item(i);
				NamedNodeMap attributesList = propNode.getAttributes();

				for (int j = 0; j < attributesList.getLength(); j++) {
					attrMap.put(attributesList.item(j).getNodeName(), attributesList.item(j).getNodeValue());
				}
				ditaValPropList.add(attrMap);
			}
		} catch (Exception e) {
			LOG.error("Unable to get ditaval for preset: " + cpNode, e);
		}
		// Runs after the catch as well, so a failed read still replaces ditaVal with whatever was
		// collected before the failure.
		cp.ditaVal = ditaValPropList;
	}

	/*
	 * Save the dita val details to the node
	 */
	private boolean saveDitaVal(Node cpNode, ResourceResolver resolver) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.newDocument();

			Element rootElement = doc.createElement("val");
			doc.appendChild(rootElement);

			// Written first with only an action attribute, matching the element getDitaVal reads
			// at index 0.
			Element defaultPropElement = doc.createElement("prop");
			defaultPropElement.setAttribute("action", this.defaultAction);
			rootElement.appendChild(defaultPropElement);

			// Each map becomes one prop element; HashMap iteration decides the attribute order, so
			// it can differ from the order read.
			for (HashMap<String, String> prop : this.ditaVal) {
				Element propElement = doc.createElement("prop");
				for (String attr : prop.keySet()) {
					propElement.setAttribute(attr, prop.get(attr));
				}
				rootElement.appendChild(propElement);
			}

			// Serializes the DOM as indented UTF-8 into memory so the bytes can be passed to asset
			// creation as a stream.
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			Source xmlSource = new DOMSource(doc);
			Result outputTarget = new StreamResult(outputStream);
			tf.transform(xmlSource, outputTarget);

			InputStream is = new ByteArrayInputStream(outputStream.toByteArray());
			AssetManagerFacade assetMgr = new AssetManagerFacade(resolver);
			// Creates the asset at "<node path>/dval.ditaval", the same child that getDitaVal
			// later opens.
			assetMgr.createAsset(cpNode.getPath() + "/dval.ditaval", is, "application/xml", true);
			return true;
		} catch (Exception e) {
			// Any failure while building, serializing or storing is logged and the method returns
			// false.
			LOG.error("Unable to save ditaval for preset: " + cpNode, e);
		}
		return false;
	}
}
