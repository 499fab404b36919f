/*
 * Parses the stream from pojo.reader into pojo.doc while checking it with a ValidateHandler, so
 * later handlers work on a parsed and validated document. Validation failures surface as
 * SAXException, other failures as ApplicationException.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.servlets.ValidateHandler;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import java.io.InputStream;

import org.xml.sax.SAXException;

public class CORParsing extends CORDefaultPostProcess{

	@Override
	public void execute(CORPostProcessPOJO pojo) throws ApplicationException, SAXException{
		try{
			InputStream stream = null;
			try {
				stream = pojo.reader.read();
				ValidateHandler handler = new ValidateHandler(true, true, false);
				// The handler is installed before stream2doc so that it collects the problems
				// found during this parse.
				pojo.ddc.setErrorHandler(handler);
				pojo.doc = pojo.ddc.stream2doc(pojo.path, stream);
				// A document that parsed but failed validation stops the chain here with the
				// handler's message.
				if(!handler.valid()) {
					throw new SAXException(handler.getMessage());
				}
				super.execute(pojo);
			} finally {
				// The stream is closed only after the rest of the chain returns, because
				// super.execute runs inside this try.
				if(stream != null) {
					stream.close();
				}
			}
		} catch(SAXException e) {
			// Rethrown unwrapped so callers can tell an invalid document from other failures,
			// which are wrapped below.
			throw e;
		}catch(Exception e) {
			throw new ApplicationException("Failed to execute cor chain in parsing", e);
		}	
	}
}
