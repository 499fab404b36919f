/*
 * Stores the document's current forward references in the ReferenceDataStore and keeps each
 * target's backward references in step. execute swaps the old forward list for the new one and
 * gets change events from ReferenceCacheUtils. processEvents then adds or removes the matching
 * backward link on each target, and getOrAdd creates empty entries where a lookup fails.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.DitaLinks;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceDataStore;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.jcr.RepositoryException;

public class CORReferenceCache extends CORDefaultPostProcess {
	@Override
	public void execute(CORPostProcessPOJO pojo) throws ApplicationException{
		try{
			ReferenceCacheUtils referenceCacheUtils = ReferenceCacheUtils.getInstance();
			ReferenceDataStore rds = pojo.rds;
			Reference ref = pojo.uuid;
			List<DitaLink> currentRefs = pojo.forwardRefs;
			DitaLinks links = getOrAdd(rds, ref, new DitaLinks());
			List<DitaLink> previousRefs = links.forwardRefs;
			links.forwardRefs = currentRefs;
			rds.setReferences(ref, links);
			// Events are derived from the difference between the previous and current forward
			// lists for this reference.
			List<Event> events = referenceCacheUtils.generateEvents(previousRefs, currentRefs, ref);
			processEvents(rds, events);
			super.execute(pojo);
		} catch(Exception e) {
			throw new ApplicationException("Failed to execute cor chain in reference cache", e);
		}
	}
	private void processEvents(ReferenceDataStore rds, List<Event> events) throws ApplicationException {
		try {
			for(Event evt: events) {
				DitaLinks targetLinks = getOrAdd(rds, evt.target, new DitaLinks());
				// Targets with no resource path are skipped.
				if(targetLinks == null) {
					continue;
				}
				// The update works on a copy, which is then assigned back and stored.
				List<DitaLink> backwardRefs = new LinkedList<>(targetLinks.backwardRefs);
				// Every event type other than ADDED is handled as a removal, and only the first
				// equal link is removed, so [L, L] with one removal leaves [L].
				if(evt.type != EventType.ADDED) {
					for(Iterator<DitaLink> refIterator = backwardRefs.iterator(); refIterator.hasNext();) {
						DitaLink ref = refIterator.next();
						if(ref.isEqual(evt.link)) {
							refIterator.remove();
							break;
						}
					}
				} else {
					backwardRefs.add(evt.link);
				}
				targetLinks.backwardRefs = backwardRefs;
				rds.setReferences(evt.target, targetLinks);
			}
		} catch(Exception e) {
			throw new ApplicationException("Failed to execute cor chain in processing events", e);
		}	
	}
	/**
	 * Returns null when the reference has no resource path. Any exception from the lookup is
	 * treated as a missing entry: the supplied links object is stored and returned.
	 */
	private DitaLinks getOrAdd(ReferenceDataStore rds, Reference ref, DitaLinks links) throws ApplicationException, RepositoryException {
		if(ref.getResourcePath() == null) {
			return null;
		}
		DitaLinks res;
		try {
			res = rds.getReferences(ref);
		} catch (Exception e) {
			rds.setReferences(ref, links);
			res = links;
		}
		return res;
	}
}
