/*
 * Updates the DAM metadata of an asset from the binary of its original rendition. It stores the
 * byte size and a SHA-1 hex digest, stamps the extraction time, the last-modified time and user,
 * and sets the asset state to "processed". Then it passes on to the next step. Nothing is saved
 * here.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import java.io.InputStream;
import java.util.Calendar;

import javax.jcr.Binary;
import javax.jcr.Node;

import org.apache.commons.codec.digest.DigestUtils;

public class CORDamUpdateAsset extends CORDefaultPostProcess {

	@Override
	public void execute(CORPostProcessPOJO ppData) throws ApplicationException {
		
	    	try{
		    	Node node = ppData.session.getNode(ppData.path);	
			    Node jcrContent = node.getNode("jcr:content");
			    Node meta = jcrContent.getNode("metadata");			    
			    // The leading slash is removed again on the next line, so the path is resolved
			    // relative to the asset node.
			    String renditionPath="/" + "jcr:content/renditions/original/jcr:content";					    
			    Binary bin = node.getNode(renditionPath.substring(1) ).getProperty("jcr:data").getBinary();
				long size = bin.getSize();
				// The stream is closed by try-with-resources, and the binary is disposed even if
				// hashing fails.
				try (InputStream stream = bin.getStream()) {
					meta.setProperty("dam:size", size);
					// shaHex reads the whole stream and returns the 40-character lowercase hex
					// SHA-1.
					String sha1 = DigestUtils.shaHex(stream);
					meta.setProperty("dam:sha1", sha1);
				} finally {
					bin.dispose();
				}
				
				// Each timestamp calls Calendar.getInstance separately, so the two values can
				// differ by a few milliseconds.
				meta.setProperty("dam:extracted", ppData.session.getValueFactory().createValue(Calendar.getInstance()));
				jcrContent.setProperty("jcr:lastModified", ppData.session.getValueFactory().createValue(Calendar.getInstance()));
				jcrContent.setProperty("jcr:lastModifiedBy", ppData.session.getUserID());
				jcrContent.setProperty("dam:assetState", "processed");
				super.execute(ppData);
			
			}catch(Exception e){
				throw new ApplicationException("Failed to execute cor chain in updating dam asset",e);
			}
			
		
		
	}

}
