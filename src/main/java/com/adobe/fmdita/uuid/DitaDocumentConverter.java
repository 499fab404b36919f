/*
 * Converts DITA documents between InputStream and DOM forms in all four pairings, with ditaPath as
 * the document's base path. It also exposes a settable ReferenceVisitor converter and a SAX
 * ErrorHandler as collaborators; any of the conversions may fail with ApplicationException.
 */
package com.adobe.fmdita.uuid;

import com.adobe.fmdita.exception.ApplicationException;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;

public interface DitaDocumentConverter {
	/*
	 * ditapath : base path of dita document
	 */
    public Document stream2doc(String ditaPath,InputStream docInput) throws ApplicationException;
    public InputStream doc2stream(String ditaPath,Document doc) throws ApplicationException;
    public Document doc2doc(String ditaPath,Document doc) throws ApplicationException;
    public InputStream stream2stream(String ditaPath,InputStream docinput) throws ApplicationException;
    public void setConverter(ReferenceVisitor<Reference> converter);
    public ReferenceVisitor<Reference> getConverter();
    public void setErrorHandler(ErrorHandler handler);
}
