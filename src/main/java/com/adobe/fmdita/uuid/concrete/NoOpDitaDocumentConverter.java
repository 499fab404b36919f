/*
 * Parses and serializes DITA documents without converting their references. stream2stream and
 * doc2doc return their input as is, stream2doc parses through the parent's getDocument, and
 * doc2stream serializes with UuidUtils. The converter accessors only delegate to the parent.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;

import java.io.InputStream;

import javax.jcr.Session;

import org.w3c.dom.Document;

public class NoOpDitaDocumentConverter extends DefaultDitaDocumentConverter {

	public NoOpDitaDocumentConverter( ProfileCache cache, ReferenceVisitor<Reference> c, Session session ) {
		super( cache, c, session );
	}

	/**
	 * Same as the first constructor, but passes an explicit ReferenceFactory to the parent.
	 */
	public NoOpDitaDocumentConverter( ProfileCache cache, ReferenceVisitor<Reference> c, ReferenceFactory factory, Session session ) {
		super( cache, c, factory, session );
	}

	@Override
	public Document stream2doc(String basePath, InputStream stream) throws ApplicationException {
		return super.getDocument(basePath, stream);
	}

	@Override
	public InputStream doc2stream(String basePath, Document doc) throws ApplicationException {
		return UuidUtils.serialize(doc);
	}

	@Override
	public Document doc2doc(String basePath, Document doc) {
		return doc;
	}

	@Override
	public InputStream stream2stream(String basePath, InputStream stream) {
		return stream;
	}

	@Override
	public void setConverter(ReferenceVisitor<Reference> c) {
		super.setConverter(c);
	}

	@Override
	public ReferenceVisitor<Reference> getConverter() {
		return super.getConverter();
	}
}
