/*
 * Runs full-text searches over DAM assets named *.dita or *.xml and returns the matching paths
 * with excerpts and paging data. find picks a search by FinderType: findInPath limits the query to
 * a folder, while findInMap searches all of /content/dam and keeps only assets whose parent-map
 * property holds the map's UUID. Both build a predicate map with getQueryPredicates.
 * getQueryResults then runs it through the bound QueryBuilder, and parseResults turns the hits
 * into FindResults. The queryBuilder field is set by the component runtime through
 * bindQueryBuilder and must be bound before any search runs.
 */
package com.adobe.fmdita.dita.replace;

import com.adobe.fmdita.common.ClosableQuery;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.uuid.UuidUtils;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;
import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class to find text in dita files.
 */
@Component(
        metatype = false,
        immediate = true
)
@Service(Finder.class)
public class Finder {
    protected final static Logger LOG = LoggerFactory.getLogger(Finder.class);

    @Reference
    private QueryBuilder queryBuilder;

    /**
     * Any type other than MAP or PATH is logged and answered with empty results instead of an
     * exception. The direct flag only matters for MAP.
     */
    public FindResults find(Session session, String path, String findText, Integer offset, String exact, FinderType finderType, String direct) {
        switch (finderType) {
            case MAP:
                return findInMap(session, path, findText, offset, exact, direct);
            case PATH:
                return findInPath(session, path, findText, offset, exact);
            default:
                LOG.error("Find not implemented for type: {}", finderType);
                return new FindResults();
        }
    }

    public FindResults findInPath(Session session, String path, String findText, Integer offset, String exact) {
        // Empty or null search text returns empty results before any query is built.
        if (StringUtils.isEmpty(findText)) {
            return new FindResults();
        }
        // exact "true", in any case, makes a quoted phrase match. Anything else, including null,
        // gives a wildcard match, so note becomes *note*.
        String matchString = "true".equalsIgnoreCase(exact) ? "\"" + findText + "\"" : "*" + findText + "*";
        // offset must be non-null, because toString on null throws NullPointerException.
        Map<String, String> predicateMap = getQueryPredicates(path, matchString, offset.toString());
        return getQueryResults(session, offset, predicateMap);
    }

    public FindResults findInMap(Session session, String mapPath, String findText, Integer offset, String exact, String direct) {
        if (StringUtils.isEmpty(findText)) {
            return new FindResults();
        }
        // Boolean.parseBoolean turns null, or any value other than "true" ignoring case, into
        // false, so the all-parents property is the default.
        boolean isDirect = Boolean.parseBoolean(direct);

        String matchString = "true".equalsIgnoreCase(exact) ? "\"" + findText + "\"" : "*" + findText + "*";
        // The given map path is not the search scope here. The whole DAM is searched, and the map
        // is applied below as a property filter.
        Map<String, String> predicateMap = getQueryPredicates("/content/dam", matchString, offset.toString());
        //override properties for map direct
        if (isDirect) {
            predicateMap.put("property", "jcr:content/guidesDirectParentMaps");
        } else {
            predicateMap.put("property", "jcr:content/guidesParentMaps");
        }
        // The map is matched by its UUID, so the property value compared is the UUID stored in the
        // parent-map list, not the map's path.
        predicateMap.put("property.value", UuidUtils.getUUID(mapPath, session));

        return getQueryResults(session, offset, predicateMap);
    }

    /**
     * Create the query predicates for the find query
     *
     * @param path - path to start search
     * @param matchString - search term
     * @param offset - offset from which to search
     * @return - map of query predicates to execute the search
     */
    @VisibleForTesting
    Map<String, String> getQueryPredicates(final String path, final String matchString, final String offset) {
        Map<String, String> map = new HashMap<>();
        map.put("path", path);
        map.put("fulltext", matchString);
        // Outside the cloud environment, full-text is matched against the content node of each
        // asset's original rendition.
        if (!Environment.isCLOUD()) {
            map.put("fulltext.relPath", "jcr:content/renditions/original/jcr:content");
        }
        // A limit of -1 asks QueryBuilder for every hit from the offset onward, so one call
        // returns the rest of the result set.
        map.put("p.limit", "-1");
        map.put("p.excerpt", "true");
        map.put("p.offset", offset);
        map.put("type", "dam:Asset");
        // The two nodename predicates are ORed, so an asset matches if its name ends in either
        // .dita or .xml.
        map.put("group.p.or", "true");
        map.put("group.1_nodename", "*.dita");
        map.put("group.2_nodename", "*.xml");
        return map;
    }

    @VisibleForTesting FindResults getQueryResults(Session session, Integer offset, Map<String, String> queryMap) {
        // Try-with-resources closes the query even when parsing fails. A RepositoryException is
        // logged and becomes empty results.
        try (ClosableQuery query = new ClosableQuery(queryBuilder.createQuery(createPredicateGroup(queryMap), session))) {
            return parseResults(query.getResults(), offset);
        } catch (RepositoryException e) {
            LOG.warn("Error: collecting search results from the find text ", e);
        }
        return new FindResults();
    }

    @VisibleForTesting PredicateGroup createPredicateGroup(Map<String, String> queryMap) {
        return PredicateGroup.create(queryMap);
    }

    @VisibleForTesting FindResults parseResults(final SearchResult result, final int offset) throws RepositoryException {
        FindResults findResults = new FindResults();
        findResults.totalCount = result.getTotalMatches();
        // nextOffset is the offset plus the number of hits returned; for example, offset 20 with
        // 15 hits gives 35.
        findResults.nextOffset = offset + result.getHits().size();

        for (Hit hit : result.getHits()) {
            FindResult hitResult = new FindResult();
            hitResult.path = hit.getPath();
            hitResult.excerpt = hit.getExcerpt();
            findResults.hits.add(hitResult);
        }
        return findResults;
    }

    protected void bindQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    protected void unbindQueryBuilder(QueryBuilder builder) {
        // The field is cleared only when the departing builder is the one held, so a replacement
        // bound earlier is not lost.
        if (this.queryBuilder == builder) {
            this.queryBuilder = null;
        }
    }
}
