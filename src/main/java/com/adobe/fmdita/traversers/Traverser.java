/*
 * Contract for walks that hand each reached repository path, together with the session, to a
 * Visitor.
 */
package com.adobe.fmdita.traversers;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.visitors.Visitor;

import javax.jcr.RepositoryException;

public interface Traverser{
    public void traverse(Visitor v) throws ApplicationException,RepositoryException;
}
