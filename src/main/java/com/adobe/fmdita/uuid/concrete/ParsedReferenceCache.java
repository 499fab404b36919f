/*
 * Extends ReferenceCache so that a resource with no stored forward references gets a parsed list
 * instead. getForwardReferences goes through this fallback, and backward references stay as
 * stored.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.DitaDocumentConverter;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.DitaLinks;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;


public class ParsedReferenceCache extends ReferenceCache {
	
	DitaDocumentConverter reader;
	ReferenceVisitor<JcrResource> rv;
	DOMQueryTraverser traverser;
	
	public ParsedReferenceCache( ReferenceVisitor<JcrResource> rv, DitaDocumentConverter reader, Session session ) {
		super(session);
		this.reader = reader;
		this.rv = rv;
		this.traverser = new DOMQueryTraverser();
	}
	
	@Override
	public DitaLinks getReferences(Reference ref) throws ApplicationException, RepositoryException {
		DitaLinks links = super.getReferences(ref);
		// An empty stored list triggers the parse on every call, including for a resource that
		// truly has no links.
		if ( links.forwardRefs.isEmpty() ) {
			links.forwardRefs = this.getParsedReferences(ref);
		}
		return links;
	}
	
	
	@Override
	public List<DitaLink> getForwardReferences( Reference ref ) throws ApplicationException, RepositoryException {
		DitaLinks links = getReferences(ref);
		return links.forwardRefs;
	}
	
	
	public List<DitaLink> getParsedReferences( Reference ref ) {
		ReferenceVisitor<Reference> c = this.reader.getConverter();
		// The reader's converter is swapped for DefaultConverter while references are collected,
		// and the finally block restores the previous one even if collection throws.
		this.reader.setConverter( new DefaultConverter() );
		try {
			DOMReferenceCollector drc = new DOMReferenceCollector();
			return drc.getRefs();
		}
		finally {
			this.reader.setConverter(c);
		}
	}
	
}
