/*
 * Double dispatch over the two concrete Reference kinds, with one overload per kind.
 */
package com.adobe.fmdita.uuid;

import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.UuidReference;

public interface ReferenceVisitor<T> {
	public T visit(PathReference path);
    public T visit(UuidReference uuid);
	
}
