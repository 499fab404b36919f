/*
 * Contract for walks that hand each reached value of type T to a GenericVisitor.
 */
package com.adobe.fmdita.traversers;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.visitors.GenericVisitor;

public interface GenericTraverser<T> {
    void traverse(GenericVisitor<T> visitor) throws ApplicationException;
}
