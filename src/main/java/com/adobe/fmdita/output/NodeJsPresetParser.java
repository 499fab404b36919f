package com.adobe.fmdita.output;

import com.adobe.fmdita.common.DomUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser for NodeJs preset.
 * 
 */
public class NodeJsPresetParser {

	public static final String ELEM_PRESET = "preset";
	public static final String ELEM_CONDITION_PRESET = "conditionPreset";
	public static final String ELEM_CONDITION_MODE = "conditionMode";
	public static final String ELEM_DITAVAL_PATH = "ditaValPath";
	public static final String ELEM_BASELINE = "baseLine";
	public static final String ELEM_USE_BASELINE = "useBaseline";
	public static final String ELEM_OUTPUTPATH = "outputPath";
	public static final String SPLIT_PDF = "splitPdf";
	public static final String ELEM_TEMPLATE = "template";
	public static final String ELEM_XMPFILE = "xmpFilePath";
	public static final String ELEM_STARTER_PAGE = "starterPage";
	public static final String ELEM_PATH = "path";
	public static final String DIFF_BASELINE = "diffBaseline";
	public static final String POST_PUBLISH_WORKFLOW = "postPublishWorkflow";

	protected NodeJsPreset nodeJsPreset = null;
	
	protected Document presetDoc = null;

	protected String targetPresetPath = "";
	
	protected final Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * 
	 * @return Preset
	 */
	public NodeJsPreset getPreset(){
		return nodeJsPreset;
	}

	/**
	 * 
	 * @return the preset xml document
	 */
	public Document getPresetDoc(){
		return presetDoc;
	}
	
	/**
	 * 
	 * @return path of the target preset
	 */
	public String getTargetPresetPath(){
		return targetPresetPath;
	}
	
	/**
	 * 
	 * @param path Set path of the target preset
	 */
	public void setTargetPresetPath(String path){
		this.targetPresetPath = path;
	}

	/**
	 * Parse the preset from the given xml string.
	 * @param presetXml Preset specification in xml format.
	 * 
	 * @return Preset NodeJsPreset
	 */
	public NodeJsPreset parse(String presetXml) {
		try {
			presetDoc = DomUtils.loadXML(presetXml);
			
			// parseInternal reads presetDoc, so the document must be stored before this call.
			parseInternal();
		} catch(Exception e) {
			// Any failure, including malformed XML, is logged and returned as null. If
			// parseInternal fails partway, getPreset still returns the partly filled preset.
			log.error(String.format("Exception while parsing preset %s", e));
			return null;
		}
        
		return nodeJsPreset;
	}

	/**
	 * Reads only the first element with this tag anywhere in the document. A missing element gives
	 * "", never null.
	 */
	private String getTextContent(String elemName) {
		NodeList xmlNodeList = presetDoc.getElementsByTagName(elemName);
		Node xmlNode = xmlNodeList.getLength() > 0 ? xmlNodeList.item(0) : null;
		if (xmlNode != null) {
 			return xmlNode.getTextContent();
		}

		return "";
	}

	/**
	 * Takes the first direct child named path of the first matching element. Deeper path elements
	 * are ignored, and a missing element or child gives "".
	 */
	private String getPathContent(String elemName) {
		NodeList xmlNodeList = presetDoc.getElementsByTagName(elemName);
		Node xmlNode = xmlNodeList.getLength() > 0 ? xmlNodeList.item(0) : null;
		if (xmlNode != null && xmlNode.hasChildNodes()) {
			NodeList pathNodeList =  xmlNode.getChildNodes();
			Node pathNode = null;
			for (int i = 0; i < pathNodeList.getLength(); i++) {
				pathNode =  pathNodeList.item(i);
				if (pathNode.getNodeName().equals(ELEM_PATH)) {
					return pathNode.getTextContent();
				}
			}			
		}

		return "";
	}

	/**
	 * Reads the preset values from the loaded preset document.
	 */
	public void parseInternal() {
		// presetDoc must already be set; it is set by parse. Each call replaces nodeJsPreset with
		// a new object.
		nodeJsPreset = new NodeJsPreset();
		
	    // get <outputPath> object
		nodeJsPreset.setOutputPath(getTextContent(ELEM_OUTPUTPATH));

	    // get <starterPage> object
		nodeJsPreset.setFileName(getTextContent(ELEM_STARTER_PAGE));
	    
		// get <template object>
		nodeJsPreset.setTemplatePath(getPathContent(ELEM_TEMPLATE));
	    
		// get <useBaseline> object
		nodeJsPreset.setUseBaseline(Boolean.parseBoolean(getTextContent(ELEM_USE_BASELINE)));

	    // get <baseLine> object
		nodeJsPreset.setBaseline(getTextContent(ELEM_BASELINE));

	    // get <diffBaseline> object
		nodeJsPreset.setDiffBaseline(getTextContent(DIFF_BASELINE));

		// get <conditionMode> object
		nodeJsPreset.setConditionMode(getTextContent(ELEM_CONDITION_MODE));

	    // get <conditionPreset> object
		nodeJsPreset.setConditionPreset(getTextContent(ELEM_CONDITION_PRESET));
	   
		// get <ditaValPath> object
		nodeJsPreset.setDitavalPath(getPathContent(ELEM_DITAVAL_PATH));
	
		// get <postPublishWorkflow> object
		nodeJsPreset.setPostPublishWorkflow(getTextContent(POST_PUBLISH_WORKFLOW));

		// get <splitPdf> object
		nodeJsPreset.setSplitPublishing(getTextContent(SPLIT_PDF).equals("true")? true : false);
		
	    // get <xmpFilePath> object
		nodeJsPreset.setXmpFilePath(getPathContent(ELEM_XMPFILE));		
	}
	
	/**
	 *  set the given string as the text for the given element 
	 * */
	public void setTextContent(String elemName, String text) {
		// A missing element is appended to the document element. Setting the text replaces all of
		// the element's existing children.
		NodeList xmlNodeList = presetDoc.getElementsByTagName(elemName);
		Node xmlNode = xmlNodeList.getLength() > 0 ? xmlNodeList.item(0) : null;
		if (xmlNode == null) {
			xmlNode = presetDoc.createElement(elemName);
			presetDoc.getDocumentElement().appendChild(xmlNode);
		}
		if (xmlNode != null) {
			xmlNode.setTextContent(text);		
		}
	}
	
	/**
	 *  set the given string as the path for the given element 
	 * */
	public void setPathContent(String elemName, String filePath) {
		NodeList xmlNodeList = presetDoc.getElementsByTagName(elemName);
		Node xmlNode = xmlNodeList.getLength() > 0 ? xmlNodeList.item(0) : null;
		if (xmlNode == null) {
			xmlNode = presetDoc.createElement(elemName);
			presetDoc.getDocumentElement().appendChild(xmlNode);
		}
		// A path child is added only when the element has no children at all, whitespace text
		// included.
		if (!xmlNode.hasChildNodes()) {
			Node pathNode = presetDoc.createElement(ELEM_PATH);
			xmlNode.appendChild(pathNode);
		}
		
		if (xmlNode.hasChildNodes()) {
			NodeList pathNodeList =  xmlNode.getChildNodes();
			Node pathNode = null;
			for (int i = 0; i < pathNodeList.getLength(); i++) {
				pathNode =  pathNodeList.item(i);
				if (pathNode.getNodeName().equals(ELEM_PATH)) {
					pathNode.setTextContent(filePath);				
					return;
				}
			}			
		}
	}	
}
