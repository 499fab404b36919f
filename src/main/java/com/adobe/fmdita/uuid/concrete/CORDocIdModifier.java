/*
 * Replaces the root element's id attribute with the asset uuid once, when the doc id update status
 * on the content node is PENDING. It then rewrites xref hrefs that pointed at the old id so they
 * use the new one, and marks the update complete. For any other status, the document is left
 * alone. In both cases the chain continues.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.Status;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.DOMVisitor;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import javax.jcr.Node;

import org.apache.jackrabbit.JcrConstants;

public class CORDocIdModifier extends CORDefaultPostProcess {

    public CORDocIdModifier() {
		super();
	}
	
	@Override
    public void execute(CORPostProcessPOJO ppData) throws ApplicationException {
    	try {
	        Node jcrNode = ppData.session.getNode(ppData.path + "/" + JcrConstants.JCR_CONTENT);
	        Status docIdProcessStatus = NodeUtils.getDocIdUpdateStatus(jcrNode);
	        if(docIdProcessStatus == Status.PENDING) {
	            // split takes a regex, so the dot is escaped. Only the text before the first dot
	            // is used, e.g. "a.b" becomes "a". A uuid with no dot is used whole.
	            String uuidToAdd = ppData.uuid.getString().split("\\.")[0];
	            // The old id must be read before it is overwritten so that self references can be
	            // matched. It is "" when the root has no id.
	            String oldDocId = ppData.doc.getDocumentElement().getAttribute("id");
	
	            updateDocumentIdAttribute(ppData, jcrNode, uuidToAdd);
	            updateSelfReferences(ppData, oldDocId, uuidToAdd);
	            // Completion is not recorded if either update throws.
	            NodeUtils.completeDocIdUpdate(jcrNode);
	        } else {
                    log.debug("Not updating document Id since status flag is {}", docIdProcessStatus.getValue());
	        }
	
			super.execute(ppData);
    	}catch (Exception e) 
		{
    		throw new ApplicationException("Failed to execute cor chain in doc id modifier",e);
		}
    }
	
    void updateDocumentIdAttribute(CORPostProcessPOJO ppData, Node jcrNode, String uuidToAdd) {
        log.debug("Updating asset: {} id to {}", ppData.path, uuidToAdd);
        ppData.doc.getDocumentElement().setAttribute("id", uuidToAdd);
        log.debug("Marking the update process for asset {} as completed", ppData.path);
    }

    void updateSelfReferences(CORPostProcessPOJO ppData, String oldDocId, String uuidToAdd) throws ApplicationException {
    	try{
	    	// Only xref elements with an href are rewritten. Other reference elements are left as
	    	// they are.
	    	DOMQueryTraverser domQueryTraverser = new DOMQueryTraverser("//xref[@href]");
	        // The converter gets the full uuid string, including any dot suffix, along with the
	        // old and new ids.
	        ReferenceVisitor<Reference> selfRefConvertor = new SelfReferenceConvertor(ppData.uuid.getString(), oldDocId, uuidToAdd);
	        DOMVisitor selfReferenceVisitor = new DOMConverter(selfRefConvertor);
	        log.debug("Traversing the document to update self refs for {}", ppData.path);
	        domQueryTraverser.traverse(ppData.doc, ppData.path, selfReferenceVisitor);
    	}catch(Exception ex) {
    		
    		throw new ApplicationException("Failed to update self references",ex);
    	}
    }
}
