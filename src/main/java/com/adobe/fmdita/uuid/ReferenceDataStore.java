/*
 * Saves and reads a document's link sets keyed by its Reference. setReferences stores the forward
 * and backward lists together, while the getters return both or just one side. CORPostProcessPOJO
 * uses a ReferenceCache implementation.
 */
package com.adobe.fmdita.uuid;

import com.adobe.fmdita.exception.ApplicationException;

import java.util.List;

import javax.jcr.RepositoryException;

public interface ReferenceDataStore {
	public void setReferences(Reference uuid, DitaLinks links) throws ApplicationException, RepositoryException;
	public DitaLinks getReferences(Reference uuid) throws ApplicationException, RepositoryException;
	public List<DitaLink> getForwardReferences(Reference uuid) throws ApplicationException, RepositoryException;
	public List<DitaLink> getBackwardReferences(Reference uuid) throws ApplicationException, RepositoryException;
}
