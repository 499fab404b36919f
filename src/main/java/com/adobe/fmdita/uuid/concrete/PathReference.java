package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;

/**
 * A link by repository path, as written in the document whose path is the source: relative to the
 * source's folder, absolute, a bookmark in the source itself ("#id") or a link outside the
 * repository (a URL).
 */
public class PathReference implements Reference {

	private final String source;
	private final String input;

	public PathReference(String source, String input) {
		this.source = source;
		this.input = input;
	}

	public PathReference(String path) {
		this(null, path);
	}

	/**
	 * The link as written, bookmark included.
	 */
	@Override
	public String getString() {
		return input;
	}

	@Override
	public String getSource() {
		return source;
	}

	/**
	 * The absolute repository path of the linked file, without bookmark; null for a link outside
	 * the repository, a bookmark in the source itself, or a relative link without a source.
	 */
	@Override
	public String getResourcePath() {
		String path = extractNonHash();
		if (StringUtils.isEmpty(path) || !PathUtils.checkIfValidAEMURI(path, source)) {
			return null;
		}
		return PathUtils.getAbsolutePath(source, path);
	}

	@Override
	public String extractHash() {
		return PathUtils.getBookmark(input, false);
	}

	@Override
	public String extractNonHash() {
		return PathUtils.getURLWithoutBookmark(input);
	}

	/**
	 * The absolute form (path and bookmark) of a repository link, so that it reads the same without
	 * its source; any other link as written.
	 */
	@Override
	public String toString() {
		String path = getResourcePath();
		return path == null ? input : UuidUtils.appendHash(path, extractHash());
	}

	@Override
	public Node getNode(Session session) {
		String path = getResourcePath();
		try {
			return path != null && session.nodeExists(path) ? session.getNode(path) : null;
		} catch (RepositoryException e) {
			return null;
		}
	}

	@Override
	public <T> T accept(ReferenceVisitor<T> visitor) {
		return visitor.visit(this);
	}
}
