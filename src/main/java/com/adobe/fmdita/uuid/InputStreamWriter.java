/*
 * Two-step content sink: write takes new content and commit is a separate call. Both may fail with
 * repository or application errors.
 */
package com.adobe.fmdita.uuid;

import com.adobe.fmdita.exception.ApplicationException;

import java.io.InputStream;

import javax.jcr.RepositoryException;

public interface InputStreamWriter{

public void write(InputStream content) throws RepositoryException,ApplicationException;
public void commit() throws RepositoryException,ApplicationException;
}
