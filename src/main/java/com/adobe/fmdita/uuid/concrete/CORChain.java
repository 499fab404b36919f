/*
 * Runs one chain of post-processing steps over a single shared data object. If any step throws, it
 * discards the session's unsaved changes and stores the exception message in the data's errors
 * field. It then logs the failure, runs the error chain if one is set, and throws an
 * ApplicationException. When no error chain is given, the two-argument constructor uses a CORSave.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CORChain {

    private static final Logger log = LoggerFactory.getLogger(CORChain.class.getName());

    CORPostProcessPOJO pojo;
    COR<CORPostProcessPOJO> chain;
    COR<CORPostProcessPOJO> errorChain;

    public CORChain(CORPostProcessPOJO pojo,COR<CORPostProcessPOJO> chain){
        this.pojo = pojo;
        this.chain = chain;
        this.errorChain = new CORSave();
    }

    public CORChain(CORPostProcessPOJO pojo, COR<CORPostProcessPOJO> chain, COR<CORPostProcessPOJO> errorChain) {
        this.pojo = pojo;
        this.chain = chain;
        this.errorChain = errorChain;
    }

    public void execute() throws ApplicationException {
    	
    	try {
    	 try {
    	        chain.execute(pojo);
    	    } catch (Exception e) {
    	        // Discarding pending changes first means the error chain starts from the last
    	        // saved state, not from a half-finished step.
    	        pojo.session.refresh(false);
    	        // The message can be null for exceptions created without one.
    	        pojo.errors = e.getMessage();
    	        log.warn("Error: Postprocessing for path {} failed", pojo.path, e);
    	        String message = "";
    	        for(StackTraceElement stackTraceElement:e.getStackTrace()){
    	        	message += System.lineSeparator() + stackTraceElement.toString();
    	        	}
    	        log.debug("Post processing error with trace : {}",message);
    	        log.debug("Post processing error : " , e);
    	        // The three-argument constructor may receive null, and then no error handling step
    	        // runs.
    	        if (errorChain != null) {
    	            errorChain.execute(pojo);
    	        }
    	        throw new ApplicationException("Failed to execute cor chain",e);
    	    }
    	} catch (Exception e) {
    		throw new ApplicationException("Failed to execute cor chain",e);
    	}
    	    
    }
}
