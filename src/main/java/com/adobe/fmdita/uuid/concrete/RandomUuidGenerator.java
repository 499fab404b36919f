package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.UuidGenerator;
import com.adobe.fmdita.uuid.UuidUtils;

import javax.jcr.Session;

/**
 * A new random UUID for a file, with the file's extension: "GUID-&lt;random&gt;.dita" for a path
 * ending in ".dita".
 */
public class RandomUuidGenerator implements UuidGenerator {

	@Override
	public Reference generateNew(String path, Session session) {
		return new UuidReference(null, UuidUtils.appendExt(UuidReference.getInstance(null).getString(), path));
	}
}
