/*
 * Copies the MIME type of the asset's original rendition into dc:format on its metadata node, and
 * then passes on to the next step. If the MIME type is missing or empty, dc:format is left
 * unchanged.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import javax.jcr.Node;

import org.apache.commons.lang.StringUtils;

public class CORDcFormatUpdator extends CORDefaultPostProcess {

	@Override
	public void execute(CORPostProcessPOJO ppData) throws ApplicationException {
		try{
			 
			 // A missing rendition or metadata node makes getNode throw, and the wrapped exception
			 // stops the chain.
			 Node renditionsJcrNode=ppData.session.getNode(ppData.path+"/jcr:content/renditions/original/jcr:content");
			 if(renditionsJcrNode.hasProperty("jcr:mimeType") && StringUtils.isNotEmpty(renditionsJcrNode.getProperty("jcr:mimeType").getString()) ) {
				String mimeType=renditionsJcrNode.getProperty("jcr:mimeType").getString();
				Node metadataNode = ppData.session.getNode(ppData.path +"/jcr:content/metadata"); 
				 metadataNode.setProperty("dc:format",mimeType);
			 }
			 super.execute(ppData);
		}
		catch(Exception e){
			throw new ApplicationException("Failed to execute cor chain in DC format updator",e);
			}
		}
}
