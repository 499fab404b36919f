/*
 * Stand-in for the platform's query builder service (not the platform's code); implemented by the
 * host stand-in (stubs/host/HostSearch.java), which answers the predicates that the bundle builds.
 */
package com.day.cq.search;

import javax.jcr.Session;

public interface QueryBuilder {

    /** A query for these predicates, run on this session when its result is asked for. */
    Query createQuery(PredicateGroup predicates, Session session);
}
