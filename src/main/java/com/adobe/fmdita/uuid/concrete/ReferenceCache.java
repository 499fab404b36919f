package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.DitaLinks;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceDataStore;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * The links of each document, forward and backward, kept as JSON under
 * /var/dxml/btree/references by the document's resource path: its UUID in UUID mode, its path
 * otherwise.
 */
public class ReferenceCache implements ReferenceDataStore {

	static final String PATH = "/var/dxml/btree/references";

	private final Session session;
	private final Gson gson;

	public ReferenceCache(Session session) {
		this.session = session;
		this.gson = new GsonBuilder()
				.registerTypeAdapter(Reference.class, new BooleanSerializer())
				.registerTypeAdapter(Reference.class, new BooleanDeserializer())
				.create();
	}

	/**
	 * Creates the store's node when it is missing.
	 */
	public static void init(Session session) throws RepositoryException {
		BTree.getInstance(PATH, session);
	}

	@Override
	public void setReferences(Reference uuid, DitaLinks links) throws ApplicationException, RepositoryException {
		BTree.getInstance(PATH, session).addProperty(uuid.getResourcePath(),
				session.getValueFactory().createValue(gson.toJson(links)));
	}

	/**
	 * An ApplicationException when the document has no entry yet.
	 */
	@Override
	public DitaLinks getReferences(Reference uuid) throws ApplicationException, RepositoryException {
		String json = BTree.getInstance(PATH, session).getProperty(uuid.getResourcePath()).getString();
		DitaLinks links = gson.fromJson(json, DitaLinks.class);
		return links == null ? new DitaLinks() : links;
	}

	/**
	 * Empty when the document has no entry.
	 */
	@Override
	public List<DitaLink> getForwardReferences(Reference uuid) throws ApplicationException, RepositoryException {
		DitaLinks links = getIfPresent(uuid);
		return links == null || links.forwardRefs == null ? new ArrayList<DitaLink>() : links.forwardRefs;
	}

	/**
	 * Empty when the document has no entry.
	 */
	@Override
	public List<DitaLink> getBackwardReferences(Reference uuid) throws ApplicationException, RepositoryException {
		DitaLinks links = getIfPresent(uuid);
		return links == null || links.backwardRefs == null ? new ArrayList<DitaLink>() : links.backwardRefs;
	}

	/**
	 * Drops the forward links of a document that is gone, and the backward links that they made
	 * on the documents they reach. Its own backward links stay: other documents still make them.
	 */
	public void removeForwardReferences(Reference uuid) throws ApplicationException, RepositoryException {
		DitaLinks links = getIfPresent(uuid);
		if (links == null) {
			return;
		}
		List<Event> events = ReferenceCacheUtils.getInstance().generateEvents(links.forwardRefs, new ArrayList<DitaLink>(), uuid);
		links.forwardRefs = new ArrayList<DitaLink>();
		setReferences(uuid, links);
		for (Event event : events) {
			DitaLinks target = getIfPresent(event.target);
			if (target == null) {
				continue;
			}
			for (Iterator<DitaLink> it = target.backwardRefs.iterator(); it.hasNext();) {
				if (it.next().isEqual(event.link)) {
					it.remove();
					break;
				}
			}
			setReferences(event.target, target);
		}
	}

	/**
	 * The resource paths (UUIDs in UUID mode) of the documents that have forward links.
	 */
	public List<String> getLinkingDocuments() throws ApplicationException, RepositoryException {
		List<String> result = new ArrayList<String>();
		for (String key : BTree.getInstance(PATH, session).keys()) {
			DitaLinks links = getIfPresent(ReferenceFactory.getInstance().getReference(null, key));
			if (links != null && links.forwardRefs != null && !links.forwardRefs.isEmpty()) {
				result.add(key);
			}
		}
		return result;
	}

	private DitaLinks getIfPresent(Reference uuid) throws RepositoryException {
		try {
			return getReferences(uuid);
		} catch (ApplicationException e) {
			return null;
		}
	}
}
