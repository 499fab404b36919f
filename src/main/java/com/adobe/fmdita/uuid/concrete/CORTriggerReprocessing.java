/*
 * In cloud environments, starts asset reprocessing for pojo.path with the request's session and
 * falls back to a service user; elsewhere it only passes control on.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

public class CORTriggerReprocessing extends CORDefaultPostProcess {

	@Override
	public void execute(CORPostProcessPOJO pojo) throws ApplicationException {
		try {
			if(Environment.isCLOUD()) {
				log.info("[POSTPROCESSING] Reprocessing assets only in cloud for payload : {}", pojo.path);
				try {
					ReProcessAssetHandler.getInstance().startReprocessHandler(pojo.session, pojo.path);
				} catch(RuntimeException ex) {
					log.info("[POSTPROCESSING] Reprocessing assets only in cloud for payload : {} with SERVICE USER", pojo.path);
					ReProcessAssetHandler.getInstance().startReprocessHandlerWithServiceUser(pojo.path);
				}
			}
			super.execute(pojo);
		} catch(Exception e) {
			throw new ApplicationException("Failed to execute cor chain in retrigger post processing", e);
		}		
	}

}
