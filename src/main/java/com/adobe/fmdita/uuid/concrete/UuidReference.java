package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;

/**
 * A link by UUID, "GUID-&lt;id&gt;.&lt;ext&gt;#&lt;bookmark&gt;": the file whose jcr:content/fmUuid is
 * "GUID-&lt;id&gt;", wherever it is.
 */
public class UuidReference implements Reference {

	private final String source;
	private final String input;

	public UuidReference(String source, String input) {
		this.source = source;
		this.input = input;
	}

	public UuidReference(String uuid) {
		this(null, uuid);
	}

	/**
	 * A new, random UUID for a file to be made in the folder parent.
	 */
	public static UuidReference getInstance(String parent) {
		return new UuidReference(parent, "GUID-" + UUID.randomUUID());
	}

	/**
	 * The link as written: "GUID-&lt;id&gt;.&lt;ext&gt;", with its bookmark when it has one.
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
	 * The UUID as the file keeps it in fmUuid: "GUID-&lt;id&gt;", without extension or bookmark.
	 */
	@Override
	public String getResourcePath() {
		return FilenameUtils.getBaseName(extractNonHash());
	}

	@Override
	public String extractHash() {
		return PathUtils.getBookmark(input, false);
	}

	@Override
	public String extractNonHash() {
		return PathUtils.getURLWithoutBookmark(input);
	}

	@Override
	public String toString() {
		return input;
	}

	@Override
	public Node getNode(Session session) {
		Reference path = accept(PathConverter.getInstance(session));
		return path == null ? null : path.getNode(session);
	}

	@Override
	public <T> T accept(ReferenceVisitor<T> visitor) {
		return visitor.visit(this);
	}
}
