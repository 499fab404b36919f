/*
 * Gives a JcrResource for a link of either kind, opened on one repository node. A path link is
 * opened at its path, with the UUID that UuidConverter finds for it (null when it has none). A
 * UUID link is first turned into a path by PathConverter. open then sets up the node's reader and
 * writer, a reading converter that turns UUIDs into paths, a writing converter that also stores
 * new UUIDs, the link store picked by PARSE_IF_NO_REFERENCE, and a level-1 post-processing POJO.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Opens the DITA file that a link names as a JcrResource: read with its UUID links turned into
 * paths, written with its path links turned into UUIDs (in UUID mode), and with its links from the
 * reference store.
 */
public class ResourceFactory implements ReferenceVisitor<JcrResource> {

	private final Session session;

	private ResourceFactory(Session session) {
		this.session = session;
	}

	public static ResourceFactory getInstance(Session session) {
		return new ResourceFactory(session);
	}

	@Override
	public JcrResource visit(PathReference path) {
		return open(path.getResourcePath(), path.accept(UuidConverter.getInstance(session)));
	}

	@Override
	public JcrResource visit(UuidReference uuid) {
		Reference path = uuid.accept(PathConverter.getInstance(session));
		// A UUID that no file carries gives no path, and open cannot work without one.
		if (path == null) {
			throw new IllegalStateException("No file has the UUID " + uuid);
		}
		return open(path.getResourcePath(), uuid);
	}

	private JcrResource open(String path, Reference uuid) {
		try {
			Node node = session.getNode(path);
			ProfileCache cache = CORPostProcessPOJO.getProfileCache();
			// The resource keeps the bare "GUID-<id>", with no extension or bookmark, or null.
			JcrResource resource = new JcrResource(path, uuid == null ? null : uuid.getResourcePath());
			resource.setReader(new JcrInputStreamReader(node));
			resource.setWriter(new JcrInputStreamWriter(node));
			resource.setDdcReader(DitaDocumentConverterFactory.getInstance(cache, PathConverter.getInstance(session), session));
			// On writing, a linked path that has no UUID yet is given one, and it is recorded.
			resource.setDdcWriter(DitaDocumentConverterFactory.getInstance(cache, UuidConverter.getInstanceAndStore(session), session));
			resource.setRds(ReferenceManagement.PARSE_IF_NO_REFERENCE
					? new ParsedReferenceCache(this, resource.getDdcReader(), session) : new ReferenceCache(session));
			resource.setPojo(new CORPostProcessPOJO(1, path, uuid, session, null, null));
			return resource;
		} catch (RepositoryException e) {
			// Repository errors, such as no node at the path, become unchecked.
			throw new IllegalStateException("Unable to open " + path, e);
		}
	}
}
