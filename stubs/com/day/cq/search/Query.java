/*
 * Stand-in for the platform's query builder query (not the platform's code).
 */
package com.day.cq.search;

import com.day.cq.search.result.SearchResult;

public interface Query {

    /** Runs the query and gives its result. */
    SearchResult getResult();
}
