/*
 * Stand-in for the platform's query builder hit (not the platform's code).
 */
package com.day.cq.search.result;

import javax.jcr.RepositoryException;

public interface Hit {

    String getPath() throws RepositoryException;

    /** The text around the first match, the matched words in strong elements; null when no excerpt was asked for. */
    String getExcerpt() throws RepositoryException;
}
