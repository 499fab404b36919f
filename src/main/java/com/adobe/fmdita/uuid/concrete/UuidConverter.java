package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.uuid.DualMapDataStore;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Session;

/**
 * Turns a link by repository path into a UUID link (extension and bookmark kept): the UUID of the
 * file when it is post-processed, else the UUID given to the path while it waits for that. The
 * storing instance gives a path without one a new UUID and records it. A link outside the
 * repository, or any link when UUID mode is off, stays as it is. Null when the path has no UUID.
 */
public class UuidConverter implements ReferenceVisitor<Reference> {

	private final Session session;
	private final boolean store;

	private UuidConverter(Session session, boolean store) {
		this.session = session;
		this.store = store;
	}

	public static UuidConverter getInstance(Session session) {
		return new UuidConverter(session, false);
	}

	public static UuidConverter getInstanceAndStore(Session session) {
		return new UuidConverter(session, true);
	}

	@Override
	public Reference visit(PathReference ref) {
		String path = ref.getResourcePath();
		if (path == null || !Environment.isUUID()) {
			return ref;
		}
		try {
			String uuid = null;
			if (session.nodeExists(path + "/jcr:content")) {
				Node node = session.getNode(path);
				if (UuidUtils.checkIfPostProcessAfterCreateInSync(node)) {
					uuid = UuidUtils.getUUIDFromNode(node);
				}
			}
			DualMapDataStore mds = DefaultDualMapDataStore.getInstance(session);
			if (uuid == null) {
				Property buffered = mds.getValue(path, true);
				uuid = buffered == null ? null : buffered.getString();
			}
			if (uuid == null && store) {
				uuid = UuidReference.getInstance(null).getResourcePath();
				mds.setValue(path, uuid, true);
			}
			if (uuid == null) {
				return null;
			}
			return new UuidReference(ref.getSource(), UuidUtils.appendHash(UuidUtils.appendExt(uuid, path), ref.extractHash()));
		} catch (Exception e) {
			throw new IllegalStateException("Unable to find the UUID of " + path, e);
		}
	}

	@Override
	public Reference visit(UuidReference uuid) {
		return uuid;
	}
}
