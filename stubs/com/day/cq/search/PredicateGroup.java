/*
 * Stand-in for the platform's predicate group (not the platform's code): the predicates of a query
 * in their map form ("path", "type", "fulltext", "fulltext.relPath", "property", "property.value",
 * "group.p.or", "group.1_nodename", "p.offset", "p.limit", "p.excerpt", ...).
 */
package com.day.cq.search;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PredicateGroup {

    private final Map<String, String> predicates;

    private PredicateGroup(Map<String, String> predicates) {
        this.predicates = Collections.unmodifiableMap(new LinkedHashMap<>(predicates));
    }

    public static PredicateGroup create(Map predicates) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Object entry : predicates.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
            map.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
        return new PredicateGroup(map);
    }

    /** The predicates in their map form, for the query builder stand-in. */
    public Map<String, String> getPredicates() {
        return predicates;
    }
}
