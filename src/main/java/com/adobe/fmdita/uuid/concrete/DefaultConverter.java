/*
 * As a visitor, it returns the very reference object it is given for both kinds, path and UUID,
 * with no lookup and no copy.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;

/**
 * Keeps every link as it is.
 */
public class DefaultConverter implements ReferenceVisitor<Reference> {

	@Override
	public Reference visit(PathReference path) {
		return path;
	}

	@Override
	public Reference visit(UuidReference uuid) {
		return uuid;
	}
}
