package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.VersionDitaLink;
import com.adobe.fmdita.uuid.VersionDitaLinks;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * The forward links of each version of each document, kept as JSON under
 * /var/dxml/btree/version-references by the document's resource path.
 */
public class VersionReferenceCache {

	static final String PATH = "/var/dxml/btree/version-references";

	private final Session session;
	private final Gson gson;

	public VersionReferenceCache(Session session) {
		this.session = session;
		this.gson = new GsonBuilder()
				.registerTypeAdapter(Reference.class, new BooleanSerializer())
				.registerTypeAdapter(Reference.class, new BooleanDeserializer())
				.create();
	}

	/**
	 * The links by version name; empty when none is recorded.
	 */
	public VersionDitaLinks getReferences(Reference ref) throws RepositoryException {
		try {
			VersionDitaLinks links = gson.fromJson(BTree.getInstance(PATH, session).getProperty(ref.getResourcePath()).getString(),
					VersionDitaLinks.class);
			return links == null ? new VersionDitaLinks() : links;
		} catch (ApplicationException e) {
			return new VersionDitaLinks();
		}
	}

	public void setReferences(Reference ref, VersionDitaLinks links) throws RepositoryException, ApplicationException {
		BTree.getInstance(PATH, session).addProperty(ref.getResourcePath(), session.getValueFactory().createValue(gson.toJson(links)));
	}

	/**
	 * The forward links of the named version; empty when none are recorded.
	 */
	public List<DitaLink> getForwardReferences(Reference ref, String versionName) throws RepositoryException {
		VersionDitaLink version = getReferences(ref).map.get(versionName);
		return version == null || version.forwardRefs == null ? new ArrayList<DitaLink>() : version.forwardRefs;
	}
}
