/*
 * Writes the recorded error message to fmErrors on the asset's content node and saves the session.
 * It does not call the next step, so the chain ends here.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import javax.jcr.Node;

public class CORErrors extends CORDefaultPostProcess {

    public CORErrors() {
    }

	@Override
	public void execute(CORPostProcessPOJO ppData) throws ApplicationException {
		try	{
			Node node = ppData.session.getNode(ppData.path);
			Node jcrContent =node.getNode("jcr:content");
			// Under the JCR API, setting a null value removes the property.
			jcrContent.setProperty("fmErrors", ppData.errors);
			ppData.session.save();
		}
		catch(Exception e){
			throw new ApplicationException("Failed to execute cor chain in add fmerrors",e);
		}
	}
}
