/*
 * Stand-in for the platform's query builder result (not the platform's code).
 */
package com.day.cq.search.result;

import java.util.List;

public interface SearchResult {

    /** The number of all matches, whatever the offset and limit. */
    long getTotalMatches();

    /** The matches from the offset on, at most the limit of them. */
    List<Hit> getHits();
}
