/*
 * Reads the parsed DITA document and records its outgoing references in the shared data for later
 * steps. It also stores the document encoding, the root element's class and a JSON summary of
 * conditional attribute values on the asset's nodes. The conditional attribute names come from a
 * comma-separated file, searched for under /apps before /libs. Based on the root element, it then
 * inserts a topic or map metadata step between itself and its current next step before continuing.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.DitaLink;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONObject;

public class CORDitaMetadata extends CORDefaultPostProcess {

    /**
     * The old name is tried first. Its content is split on commas just like the csv file.
     */
    private static final String ATTR_CSV_OLD = "fmdita/config/condAttrList.xml";
    private static final String ATTR_CSV_NEW = "fmdita/config/condAttrList.csv";

	@Override
    public void execute(CORPostProcessPOJO ppData) throws ApplicationException {
    	try{
	        DOMReferenceCollector collector = new DOMReferenceCollector();
	
	        // Matches any element with a link attribute, plus object elements that have a data
	        // attribute.
	        DOMQueryTraverser dqt = new DOMQueryTraverser("//*[@href or @conref or @keyref or @conkeyref]|//*[@data and contains(@class,'topic/object')]");
	        dqt.traverse(ppData.doc,ppData.path,collector);
	
	        List <DitaLink> links = collector.getRefs();
	        // The references are set before the chain continues, so the later steps can read them.
	        ppData.forwardRefs = links;
	
	        Node jcrContentNode = ppData.session.getNode(ppData.path).getNode("jcr:content");
	        //Save encoding
	        jcrContentNode.setProperty("dita_encoding", ppData.doc.getInputEncoding());
	
	        Node metadataNode = jcrContentNode.getNode("metadata");
	
	        // getAttribute returns "" when class is absent, so the contains tests below simply
	        // fail.
	        String elClass = ppData.doc.getDocumentElement().getAttribute("class");
	        metadataNode.setProperty("dita_class", elClass);
	
	        metadataNode.setProperty("attrValList", processCAttrList(ppData));
	
	        // Inserting the new step before the old one turns this -> B into this ->
	        // CORMapMetadata -> B, for example.
	        COR <CORPostProcessPOJO>oldNext = next;
	
	        COR <CORPostProcessPOJO>newNext = null;
	
	        // A root element named "dita" holds topics and gets topic metadata.
	        if ("dita".equals(ppData.doc.getDocumentElement().getNodeName()))
	        {
	            newNext = new CORTopicMetadata();
	        }
	        else if (elClass.contains("map/map"))
	        {
	            newNext = new CORMapMetadata();
	        }
	        else if (elClass.contains("topic/topic"))
	        {
	            newNext = new CORTopicMetadata();
	        }
	
	        if(newNext != null)
	        {
	            newNext.setNextCOR(oldNext);
	            setNextCOR(newNext);
	        }
	        else 
	        {
	        	// With no match, the chain continues straight to the old next step with no
	        	// metadata step.
	        	log.info("none of conditions were satisfied and new_next was null for {} ",ppData.path);
	        }
	
			super.execute(ppData);
			
    	}catch (Exception e) {
			throw new ApplicationException("Failed to execute cor chain in dita metadata",e);
		}
	}

    /*
     * Reads the string data of the attribute file under the given root (/apps or /libs)
     */
    String getAttrData(Session session, String appsOrLibs, String attrPathSuffix) throws RepositoryException {
        String path = NodeUrlUtil.appendPath(NodeUrlUtil.appendPath(appsOrLibs, attrPathSuffix), "jcr:content");
        Node attrFile = JcrUtils.getNodeIfExists(path, session);
        return attrFile == null ? null : NodeUtils.getStringProperty(attrFile, "jcr:data", "");
    }

    /**
     * With a /apps copy present, the /libs copy is never read.
     */
    String getAttrData(Session session, String attrPathSuffix) throws RepositoryException {
        String attrData = getAttrData(session, "/apps", attrPathSuffix);
        if (attrData == null) {
            attrData = getAttrData(session, "/libs", attrPathSuffix);
        }
        return attrData;
    }

    private String processCAttrList(CORPostProcessPOJO ppData) {
        try {
            // The search order is the old name under /apps, then /libs, then the new name under
            // /apps, then /libs.
            String attrString = getAttrData(ppData.session, ATTR_CSV_OLD);
            if (attrString == null) {
                attrString = getAttrData(ppData.session, ATTR_CSV_NEW);
            }
            // If no file exists, attrString is null, strip keeps it null, and split throws. The
            // catch then returns "{}".
            attrString = StringUtils.strip(attrString);
            // For example, "platform, audience ,,product" becomes
            // ["platform","audience","","product"].
            List<String> attrList = Arrays.asList(attrString.split(",")).stream().map(s -> StringUtils.strip(s)).collect(Collectors.toList());
            DOMConditionalAttributeCollector collector = new DOMConditionalAttributeCollector(attrList);
            String partialQuery = null;
            for (int i = 0; i < attrList.size(); i++) {
                String attr = attrList.get(i);
                if (!StringUtils.isBlank(attr)) {
                    if (partialQuery == null) {
                        partialQuery = "@"+attrList.get(i);
                    } else {
                        partialQuery += " or @"+ attrList.get(i);
                    }
                }
            }
            String query = "//*[" + partialQuery + "]";
            DOMQueryTraverser dqt = new DOMQueryTraverser(query);
            dqt.traverse(ppData.doc, ppData.path, collector);
            return collector.getCAttr();
        } catch (Exception e) {
            log.warn("Error: while reading conditional attribute list for path {}",ppData.path, e);
            return new JSONObject().toString();
        }
    }
}
