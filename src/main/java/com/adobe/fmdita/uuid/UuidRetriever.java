/*
 * Returns the Reference found for a repository path; may throw RepositoryException.
 */
package com.adobe.fmdita.uuid;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public interface UuidRetriever {
      public Reference retrieveUuid(String path, Session session) throws RepositoryException;
}
