/*
 * Makes sure pojo.uuid is set, using an existing value first, then the retriever, then the
 * generator. It then clears entries in pojo.mds and stores the reference's resource path as fmUuid
 * before continuing.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.ReferenceFactory;

import javax.jcr.Node;

public class CORUuidGeneration extends CORDefaultPostProcess {

	@Override
	public void execute(CORPostProcessPOJO pojo) throws ApplicationException {
		try {
			// Looked up first, so a missing jcr:content fails before any UUID work.
			Node jcrContentNode = pojo.session.getNode(pojo.path).getNode("jcr:content");
			if(pojo.uuid == null) {
				pojo.uuid = pojo.uuidRetriever.retrieveUuid(pojo.path, pojo.session);
			}
			if(pojo.uuid == null) {
				pojo.uuid = pojo.uuidGenerator.generateNew(pojo.path, pojo.session);
			}	
			pojo.mds.removeValue(pojo.path, true);
			// The second removal happens only when the plain path resolves to a UuidReference.
			if(ReferenceFactory.getInstance().getReference(null, pojo.path) instanceof UuidReference){
				pojo.mds.removeValue(pojo.uuid.getResourcePath(), false);
			}
			jcrContentNode.setProperty("fmUuid", pojo.uuid.getResourcePath());
			super.execute(pojo);
		} catch(Exception e) {
			throw new ApplicationException("Failed to execute cor chain in uuid generation", e);
		}	

	}

}
