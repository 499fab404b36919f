/*
 * Writes a topic's reference lists, dependents, IDs and title onto its jcr:content node. execute
 * resets fmDependents to an empty array and sorts the forward references into images, objects,
 * xrefs/links and conrefs. It then calls updateLocalDependents once per group, and each call
 * writes a "keyref,path" list and adds to fmDependents, so the reset must come first. The conref
 * group runs last and adds entries but no dependents.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.PostProcessCommonUtils;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.NodeList;

public class CORTopicMetadata extends CORDefaultPostProcess{

	private final PostProcessCommonUtils utils = new PostProcessCommonUtils();

	@Override
	public void execute(CORPostProcessPOJO pojo) throws ApplicationException {

		try {
			List<DitaLink> links = pojo.forwardRefs;
			Node jcrContentNode = pojo.session.getNode(pojo.path).getNode("jcr:content");
			jcrContentNode.setProperty("fmDependents", (Value)null);
			jcrContentNode.setProperty("fmDependents", new ArrayList<String>().toArray(new String[0]));

			// Groups are filtered independently, so one link can appear in several, such as an
			// image that also has a conref.
			List<DitaLink> images = filter(links, link -> link._class.contains("topic/image"));
			List<DitaLink> objects = filter(links, link -> link._class.contains("topic/object"));
			List<DitaLink> xrefs = filter(links, link -> link._class.contains("topic/xref") || link._class.contains("topic/link"));
			// Conrefs are chosen by a non-blank conref string or conkeyref, not by class.
			List<DitaLink> crefs = filter(links, link -> (link.conref != null && !StringUtils.isBlank(link.conref.getString())) || StringUtils.isNotBlank(link.conkeyref));

			updateLocalDependents(pojo.path, jcrContentNode, images, pojo.session, "fmditaImages", "keyref", "href");
			updateLocalDependents(pojo.path, jcrContentNode, objects, pojo.session, "fmditaObjects", "keyref", "data");
			updateLocalDependents(pojo.path, jcrContentNode, xrefs, pojo.session, "fmditaXrefs", "keyref", "href");
			updateLocalDependents(pojo.path, jcrContentNode, crefs, pojo.session, "fmditaConrefs", "conkeyref", "conref");

			utils.updateIDs(jcrContentNode, pojo);	
			updateTitle(jcrContentNode, pojo);
			super.execute(pojo);
		} catch(Exception e) {
			throw new ApplicationException("Failed to execute cor chain in topic metadata",e);
		}	
	}

	private static List<DitaLink> filter(List<DitaLink> links, Predicate<DitaLink> predicate){
		return links.stream().filter(predicate).collect(Collectors.toList());
	}

	/**
	 * Reads the current fmDependents and, for each link, reads the given key and target fields
	 * through getAttr. A link is skipped when its key is blank and the target has no resource
	 * path. Otherwise it writes "key,target" to localDepsProperty and, except for fmditaConrefs,
	 * adds the target to fmDependents if it is absent. E.g. an image with no keyref and href
	 * "img/a.png" gives ",img/a.png" and adds "img/a.png".
	 */
	protected static void updateLocalDependents(String docPath, Node docNode, List<DitaLink> links, Session session, String localDepsProperty, String keyRefAttr, String hrefAttr) throws ApplicationException {
		try {
			List<String> localDepsList = new ArrayList<>();
			ArrayList<String> fullDepsList = new ArrayList<>();
			/* get existing fm dependents */
			String []existingDeps = XUtils.getStringsProperty(docNode, "fmDependents"); 
			fullDepsList.addAll(Arrays.asList(existingDeps));
			for (DitaLink link: links) {
				String keyref = (String) getAttr(link, keyRefAttr);
				Reference href = (Reference) getAttr(link, hrefAttr);
				keyref = (keyref == null) ? "" : keyref;
				// A key with no usable target still yields an entry such as "k1," but adds no
				// dependent.
				if(StringUtils.isBlank(keyref) && (href == null || StringUtils.isBlank(href.getResourcePath()))) {
					continue;
				}
				String filepath = "";
				String relPath = "";
				if(href != null && !StringUtils.isBlank(href.getResourcePath())) {
					filepath = href.getString();
					if(!localDepsProperty.equals("fmditaConrefs")) {
						relPath = href.getString();	
					} else {
						relPath = null;
					}					
				}
				localDepsList.add(keyref+","+filepath);
				//Add relative path to fmDependents property
				if(relPath != null && !fullDepsList.contains(relPath)) {
					fullDepsList.add(relPath);			
				}							
			}
			// Removing the property before writing the array lets the array replace any earlier
			// value.
			docNode.setProperty(localDepsProperty, (Value)null);
			//Update properties to DITA nodes
			docNode.setProperty(localDepsProperty, localDepsList.toArray(new String[0]));
			docNode.setProperty("fmDependents", (Value)null);
			//Update properties to DITA nodes fmDependents
			docNode.setProperty("fmDependents", fullDepsList.toArray(new String[0]));
		} catch(Exception e) {
			throw new ApplicationException("Failed to update local dependants", e);
		}	

	}
	/**
	 * Unlike the map version, the title comes only from the topic's title element, with no
	 * fallback. A template keeps its dc:title, and fmditaDynamicTitle marks titles that contain
	 * conref or conkeyref elements.
	 */
	private void updateTitle(Node jcrContentNode, CORPostProcessPOJO pojo) throws ApplicationException {
		try {
			String docTitle = (String) UuidUtils.query(pojo.xPathQuery, "string(/*[contains(@class, 'topic/topic')]/*[contains(@class, 'topic/title')])", XPathConstants.STRING, pojo.doc);
			jcrContentNode.setProperty("fmditaTitle", docTitle);
			Node metadataNode = jcrContentNode.getNode("metadata");
			if(!jcrContentNode.hasProperty("fmdita-dita-template") || (jcrContentNode.hasProperty("fmdita-dita-template") && !jcrContentNode.getProperty("fmdita-dita-template").getBoolean())) {
				metadataNode.setProperty("dc:title", docTitle);
			}
			NodeList titleConrefs = (NodeList)UuidUtils.query(pojo.xPathQuery, "/*[contains(@class, 'topic/topic')]/*[contains(@class, 'topic/title')]//*[@conref or @conkeyref]", XPathConstants.NODESET, pojo.doc);
			jcrContentNode.setProperty("fmditaDynamicTitle", titleConrefs.getLength() > 0);
		}catch(Exception e) {
			throw new ApplicationException("Failed to update title", e);
		}		
	}

	/**
	 * Maps an attribute name to the matching DitaLink field, and any other name gives null, which
	 * updateLocalDependents treats like an empty field.
	 */
	private static Object getAttr(DitaLink link, String attr) {
		switch(attr) {
		case "href":
			return link.href;
		case "conref":
			return link.conref;
		case "conkeyref":
			return link.conkeyref;
		case "keyref":
			return link.keyref;
		case "data":
			return link.data;
		default:
			return null;

		}
	}

}
