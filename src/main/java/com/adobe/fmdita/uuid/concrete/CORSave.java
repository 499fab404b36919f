/*
 * Records the post-processing state of an asset and saves the session, which persists all pending
 * changes made in it. fmPostProcessedAt has the form
 * lastModified|identifier|created|createBit|modifyBit. It sets fmErrors from pojo.errors or
 * removes it when blank. The create and modify fields are carried over from the previous value and
 * then updated for the current source and stage.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.PostProcessTasks;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import java.time.ZonedDateTime;

import javax.jcr.Node;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;

public class CORSave extends CORDefaultPostProcess{
	/**
	 * Value stored in the create field once creation processing is complete.
	 */
	public static String CREATE_COMPLETE = "13";
	public static String MODIFY_COMPLETE = "5";
	
	@Override
	public void execute(CORPostProcessPOJO pojo) throws ApplicationException{
		try{
			Node node = pojo.session.getNode(pojo.path);			
			Node jcrContent = node.getNode("jcr:content");
			String jcrCreatedAt = node.getProperty("jcr:created").getString();
			
			if(StringUtils.isBlank(pojo.errors)) {
				jcrContent.setProperty("fmErrors", (Value)null);
			} else {
				jcrContent.setProperty("fmErrors", pojo.errors);
			}
			
			String lastModified = pojo.session.getNode(pojo.path+"/jcr:content/renditions/original/jcr:content")
					.getProperty("jcr:lastModified").getString();
			String fmPostProcessedAt = lastModified + "|" + node.getIdentifier() ;
			fmPostProcessedAt = fmPostProcessedAt + "|" + jcrCreatedAt;
			String stageBit = String.valueOf(pojo.stage);
			String createBit = "0";
			String modifyBit = "0";
			if(jcrContent.hasProperty("fmPostProcessedAt")) {
				String[] splits = jcrContent.getProperty("fmPostProcessedAt").getString().split("\\|");
				// A previous value without exactly five fields is treated as a finished create,
				// with the modify field reset to "0".
				if(splits.length != 5) {
					createBit = CREATE_COMPLETE;
					modifyBit = "0";
				} else {
					createBit = splits[3];
					modifyBit = splits[4];
				}
			}
			
			/* populate the bit flags create being: 0 and modify being 1*/
			if (pojo.source == 0) {
				// E.g. with source 0, stage 3, no errors and next null, the create field becomes
				// "13" instead of "3".
				if(StringUtils.isBlank(pojo.errors) && next == null) {
					stageBit = CREATE_COMPLETE;
				}
				createBit = stageBit;
			} else if (pojo.source == 1 ) {
				modifyBit = stageBit;
			}
			fmPostProcessedAt = fmPostProcessedAt + "|" + createBit + "|" +modifyBit;
			log.debug("Setting {} as {}","fmPostProcessedAt", fmPostProcessedAt);
			jcrContent.setProperty("fmPostProcessedAt", fmPostProcessedAt);
			new PostProcessTasks().setMapsUpdated(pojo.path, pojo.session, ZonedDateTime.now());
			// Saving happens before later handlers run, so their changes are not part of this
			// save.
			pojo.session.save();
			super.execute(pojo);
		}catch(Exception e) {
			throw new ApplicationException("Failed to execute cor chain in save", e);
		}	
	}
}
