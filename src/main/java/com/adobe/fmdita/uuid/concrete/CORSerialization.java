/*
 * Refreshes the asset node while keeping pending changes, then writes pojo.doc back through
 * pojo.writer, converted by a DefaultConverter, before passing control on.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

public class CORSerialization extends CORDefaultPostProcess {
	@Override
	public void execute(CORPostProcessPOJO pojo) throws ApplicationException{
		try {			
			pojo.session.getNode(pojo.path).refresh(true);
			pojo.ddc.setConverter( new DefaultConverter());
			pojo.writer.write(pojo.ddc.doc2stream(pojo.path, pojo.doc));		
			super.execute(pojo);
		} catch(Exception e) {
			throw new ApplicationException("Failed to execute cor chain in serialization", e);
		}	
	}	
}
