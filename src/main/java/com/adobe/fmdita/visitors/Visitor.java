package com.adobe.fmdita.visitors;

import com.adobe.fmdita.exception.ApplicationException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Receives each repository path that a Traverser reaches.
 */
public interface Visitor {
    void visit(String path, Session session) throws ApplicationException, RepositoryException;
}
