/*
 * Updates the search serialization for the asset through pojo.serializer, then continues the
 * chain. If there is no serializer, or it fails, the failure is logged and the remaining handlers
 * still run.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.service.DITASearchSerializer;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import javax.jcr.Session;

public class CORSerializeSearch extends CORDefaultPostProcess{

	@Override
	public void execute(CORPostProcessPOJO pojo) throws ApplicationException{
		try{
			Session session = pojo.session;
			String xmlpath = pojo.path;
			DITASearchSerializer serializer = pojo.serializer;
			if(serializer == null){
				log.warn("Skipping serialize search for {}", xmlpath);
				super.execute(pojo);
				return;
			} 
			try{
				// The serializer's failures are only logged, so this step never stops the chain.
				serializer.serialize(session.getNode(xmlpath));
			} catch(Exception ex){
				log.warn("Error: Unable to serialize dita file {} due to", xmlpath, ex);
			}
			super.execute(pojo);
		} catch(Exception e) {
			throw new ApplicationException("Failed to execute cor chain in serialize search", e);
		}	
	}
}
