package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Turns a UUID link into a link by absolute path (bookmark kept): the path that the UUID is given
 * to while it waits for its file's post-processing, else the file that carries the UUID. A link
 * by path stays as it is. Null when no file has the UUID.
 */
public class PathConverter implements ReferenceVisitor<Reference> {

	private final Session session;

	private PathConverter(Session session) {
		this.session = session;
	}

	public static PathConverter getInstance(Session session) {
		return new PathConverter(session);
	}

	@Override
	public Reference visit(PathReference path) {
		return path;
	}

	@Override
	public Reference visit(UuidReference uuid) {
		try {
			String id = uuid.getResourcePath();
			String path = null;
			Property buffered = DefaultDualMapDataStore.getInstance(session).getValue(id, false);
			if (buffered != null) {
				path = buffered.getString();
			} else {
				List<Node> nodes = UuidUtils.lookupByUUID(id, session.getWorkspace().getQueryManager());
				for (Node node : nodes) {
					// A copy keeps the UUID of its original: the file post-processed as created wins.
					if (path == null || UuidUtils.checkIfPostProcessAfterCreateInSync(node)) {
						path = node.getPath();
					}
				}
			}
			return path == null ? null : new PathReference(uuid.getSource(), UuidUtils.appendHash(path, uuid.extractHash()));
		} catch (RepositoryException e) {
			throw new IllegalStateException("Unable to find the file of " + uuid, e);
		}
	}
}
