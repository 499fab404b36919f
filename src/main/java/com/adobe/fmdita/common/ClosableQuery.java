package com.adobe.fmdita.common;

import com.day.cq.search.Query;
import com.day.cq.search.result.SearchResult;

/**
 * A query builder query for try-with-resources: closing it lets go of the result, so that a
 * search does not keep its hits after use.
 */
public class ClosableQuery implements AutoCloseable {

    private final Query query;
    private SearchResult result;

    public ClosableQuery(Query query) {
        this.query = query;
    }

    /** Runs the query once and gives its result. */
    public SearchResult getResults() {
        if (result == null) {
            result = query.getResult();
        }
        return result;
    }

    @Override
    public void close() {
        result = null;
    }
}
