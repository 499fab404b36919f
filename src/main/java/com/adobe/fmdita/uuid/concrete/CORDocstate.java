/*
 * Sets the initial document state of the asset at the given path to the start state of the profile
 * found for that path. If the profile lookup fails, it falls back to "Draft". A failure while
 * setting the state is only logged, so the chain always continues to the next step.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.profiles.states.Profile;
import com.adobe.fmdita.profiles.states.ProfileService;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import javax.jcr.Session;

import org.xml.sax.SAXException;

public class CORDocstate extends CORDefaultPostProcess {

	public CORDocstate(){
		super();
	}
	
	@Override
    public void execute(CORPostProcessPOJO ppData) throws ApplicationException, SAXException {
    	try	{
			String xmlpath = ppData.path;
			Session session = ppData.session;
			
			setdocstate(xmlpath,session);
			
			super.execute(ppData);
    	}
    	catch(Exception ex){
    		throw new ApplicationException(ex.getMessage(),ex);
    	}
	}
	

	public void setdocstate(String xmlpath,Session session) {
		
        // The empty value is always replaced: either by the profile's start state or by "Draft".
        String docstate = ""; 

	    Profile profile;
		try {
			profile = ProfileService.getProfileByPath(xmlpath, session);
			// A null profile throws here and falls back to "Draft".
			docstate = profile.start;
		} catch (Exception e) {
			docstate = "Draft"; 
			log.warn("Error: Using default document state Draft due to ", e);
		}
		
		try {
			ProfileService.setdocstates(new String[]{xmlpath}, docstate, session, false);
		} catch (Exception e) {
			log.warn("Error: Unable to set docstate {}", xmlpath, e);
		}
		
	}
}
