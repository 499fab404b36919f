/*
 * Records a map's outgoing references, title, key definitions, conref list and IDs as properties
 * on the asset's jcr:content node, then hands the request on through super.execute. execute walks
 * pojo.forwardRefs once to build the topicref entries and a list of dependents with no repeats,
 * and writes both. It then calls updateTitle, updateKeySpace, updateConrefs and utils.updateIDs in
 * that order. It needs pojo.doc to be parsed already and pojo.session and pojo.xPathQuery to be
 * set. Failures in execute and updateTitle are wrapped in ApplicationException, while
 * updateKeySpace and updateConrefs only log and let the chain continue.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.PostProcessCommonUtils;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.UuidUtils;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CORMapMetadata extends CORDefaultPostProcess{

	private static final Logger logger = LoggerFactory.getLogger(CORMapMetadata.class);

	/**
	 * Turns the key-to-href map built by updateKeySpace into the JSON string stored in
	 * fmditaKeySpace.
	 */
	private final Gson gson = new Gson();
	private final PostProcessCommonUtils utils = new PostProcessCommonUtils();

	@Override
	public void execute(CORPostProcessPOJO pojo) throws ApplicationException {
		try {
			String filePath = pojo.path;
			// topicrefEntries keeps every qualifying link in document order, repeats included;
			// dependents is kept free of repeats by the contains check below.
			ArrayList<String> topicrefEntries = new ArrayList<>();
			ArrayList<String> dependents = new ArrayList<>();

			List<DitaLink> links = pojo.forwardRefs;
			for(DitaLink link: links) {
				Reference href = link.href;
				String keyref = link.keyref;
				// A null keyref becomes "" so an href-only link still forms an entry, e.g.
				// ",maps/a.ditamap".
				keyref = (keyref == null) ? "" : keyref;
				// Links with neither keyref nor href, such as conref-only links, add nothing here;
				// updateConrefs records those.
				if(StringUtils.isBlank(keyref) && (href == null)) {
					continue;
				}
				String filepath = "";
				String relPath = null;
				if(href != null) {
					filepath = href.extractNonHash();
					// An href with no resource path still yields an entry but is not added as a
					// dependent; e.g. keyref "k1" with href "t.dita" gives "k1,t.dita", and
					// "t.dita" becomes a dependent only if it has a resource path.
					if(href.getResourcePath() != null) {
						relPath = filepath;
					} else {
						relPath = null;
					}
				}
				topicrefEntries.add(keyref+","+filepath);
				if(relPath != null && !dependents.contains(relPath)) {
					dependents.add(relPath);
				}
			}
			Node node = pojo.session.getNode(filePath).getNode("jcr:content");
			// In JCR, setting a null Value removes the property, so the multi-valued array that
			// follows replaces any earlier value, whether that value was single or multi-valued.
			node.setProperty("fmditaTopicrefs", (Value)null);
			node.setProperty("fmditaTopicrefs", topicrefEntries.toArray(new String[0]));
			node.setProperty("fmDependents", (Value)null);
			node.setProperty("fmDependents", dependents.toArray(new String[0]));
			// updateTitle throws on failure and stops the chain; the key space and conref updates
			// after it only log their failures.
			updateTitle(node, pojo);
			updateKeySpace(node, pojo);
			updateConrefs(node, links);
			utils.updateIDs(node, pojo);
			// Passes control on only after all properties are set; this class does not save the
			// session.
			super.execute(pojo);
		} catch(Exception e) {
			throw new ApplicationException("Failed to execute cor chain in map metadata", e);
		}
	}

	/**
	 * Takes the text of the map's title element and falls back to the map's title attribute when
	 * that text is blank. It always writes fmditaTitle, writes dc:title only for non-templates,
	 * and sets fmditaDynamicTitle when any element inside the title carries conref or conkeyref.
	 */
	private void updateTitle(Node jcrContentNode, CORPostProcessPOJO pojo) throws ApplicationException {
		try {
			String docTitle = (String) UuidUtils.query(pojo.xPathQuery, "string(/*[contains(@class, 'map/map')]/*[contains(@class, 'topic/title')])", XPathConstants.STRING, pojo.doc);
			if(StringUtils.isBlank(docTitle)) {
				docTitle = (String) UuidUtils.query(pojo.xPathQuery, "string(/*[contains(@class, 'map/map')]/@title)", XPathConstants.STRING, pojo.doc);
			}
			jcrContentNode.setProperty("fmditaTitle", docTitle);
			// getNode throws if the metadata child is missing, and the catch below wraps that as a
			// title failure.
			Node metadataNode = jcrContentNode.getNode("metadata");
			// Amounts to "template flag absent or false", so template assets keep their own
			// dc:title.
			if(!jcrContentNode.hasProperty("fmdita-dita-template") || (jcrContentNode.hasProperty("fmdita-dita-template") && !jcrContentNode.getProperty("fmdita-dita-template").getBoolean())) {
				metadataNode.setProperty("dc:title", docTitle);
			}
			NodeList titleConrefs = (NodeList)UuidUtils.query(pojo.xPathQuery, "/*[contains(@class, 'map/map')]/*[contains(@class, 'topic/title')]//*[@conref or @conkeyref]", XPathConstants.NODESET, pojo.doc);
			jcrContentNode.setProperty("fmditaDynamicTitle", titleConrefs.getLength() > 0);		
		} catch(Exception e) {
			throw new ApplicationException("Failed to update title", e);
		}
	}

	/**
	 * Builds a key-to-href map from topicrefs that define keys without a keyref, and the first
	 * definition of a key wins. E.g. keys="a b" href="x.dita" gives {"a":"x.dita","b":"x.dita"},
	 * and a later keys="a" href="y.dita" is ignored.
	 */
	private void updateKeySpace(Node node, CORPostProcessPOJO postProcessPOJO) {
		try{
			Map<String, String> keySpace = new HashMap<>();
			NodeList directKeydefs = (NodeList) UuidUtils.query(postProcessPOJO.xPathQuery, "//*[contains(@class, 'map/topicref') and @keys and not(@keyref)]", XPathConstants.NODESET, postProcessPOJO.doc);
			for(int i = 0; i < directKeydefs.getLength(); i++){
				org.w3c.dom.Node domnode = directKeydefs.item(i);
				if(domnode instanceof Element){
					Element element = (Element) domnode;
					String keys = element.getAttribute("keys");
					String href = getDecodedHref(element, postProcessPOJO);
					// Elements whose href is blank, or whose decoding returned null, define no
					// keys.
					if(!StringUtils.isBlank(href)){
						// A keys value may name several keys separated by spaces, and each is
						// mapped to the same href.
						String[] keysArray = keys.split(" ");
						for(String key : keysArray){
							if(!keySpace.containsKey(key)){ 
								keySpace.put(key, href);
							}
						}
					}
				}
			}
			node.setProperty("fmditaKeySpace", (Value) null);
			node.setProperty("fmditaKeySpace", gson.toJson(keySpace));
		} catch(Exception e){
			logger.error("Exception while updating keyspace", e);
		}
	}

	/**
	 * Records each conref/conkeyref link as "conkeyref,conref". This uses the full conref string,
	 * not the hash-stripped form used for topicrefs. Only RepositoryException is caught and
	 * logged.
	 */
	private void updateConrefs(Node node, List<DitaLink> links) {
		ArrayList<String> conRefs = new ArrayList<>();
		try {
			for (DitaLink link: links) {
				Reference conRef = link.conref;
				String conkeyRef = link.conkeyref;
				conkeyRef = (conkeyRef == null) ? "" : conkeyRef;
				if(StringUtils.isBlank(conkeyRef) && (conRef == null)) {
					continue;
				}
				String filepath = "";
				if(conRef != null) {
					filepath = conRef.getString();
				}
				conRefs.add(conkeyRef+","+filepath);
			}
			node.setProperty("fmditaConrefs", (Value)null);
			node.setProperty("fmditaConrefs", conRefs.toArray(new String[0]));
		} catch (RepositoryException e) {
			logger.warn("RepositoryException while calculating conrefs of map", e);
		}
	}

	/**
	 * Percent-decodes the href attribute with the document's input encoding, or UTF-8 when none is
	 * known, so "a%20b.dita" becomes "a b.dita". URLDecoder also turns "+" into a space. Returns
	 * null if the encoding is not supported.
	 */
	private String getDecodedHref(Element element, CORPostProcessPOJO postProcessPOJO) {
		String href = null;
		try {
			String encoding = postProcessPOJO.doc.getInputEncoding() == null ? "UTF-8" :postProcessPOJO.doc.getInputEncoding();
			href = URLDecoder.decode(element.getAttribute("href"), encoding);
		} catch (UnsupportedEncodingException ex) {
			logger.error("Ignoring key space href", ex);
		}
		return href; 
	}

}
