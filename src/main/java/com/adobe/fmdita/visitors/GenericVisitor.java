package com.adobe.fmdita.visitors;

import com.adobe.fmdita.exception.ApplicationException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Receives each item that a GenericTraverser reaches; getJSON gives what it gathered, if anything.
 */
public interface GenericVisitor<T> {
    void visit(T item, Session session) throws ApplicationException, RepositoryException;

    String getJSON();
}
