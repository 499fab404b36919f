/*
 * Host stand-in: the platform's query builder (com.day.cq.search) over the repository, not the
 * platform's code. Predicates: "path" (descendants of), "type" (node type), "nodename" (name with
 * * and ? wildcards), "property" with "property.value" (equal to one of its values; without a value,
 * the property exists), groups "[N_]group." with "p.or", "fulltext" with "fulltext.relPath", and
 * "p.offset", "p.limit" (-1 or none: all), "p.excerpt". All but the full text become one JCR query (query
 * object model, so values stay values). The repository has no full-text index here, so the full text
 * is matched by this stand-in on the text of the binaries (jcr:data) of the node at relPath, or of
 * the hit's whole subtree without relPath (text, XML and JSON only), with markup taken away: words
 * match case-insensitively, * and ? stand for letters or digits in a word, words of one term or
 * quoted phrase must follow each other, and all terms must match.
 */
package host;

import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.QueryObjectModelConstants;
import javax.jcr.query.qom.QueryObjectModelFactory;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HostSearch implements QueryBuilder {

    private static final String SELECTOR = "a";
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

    @Override
    public Query createQuery(PredicateGroup predicates, Session session) {
        return () -> {
            try {
                return search(predicates.getPredicates(), session);
            } catch (RepositoryException | IOException e) {
                throw new IllegalStateException("The query failed: " + predicates.getPredicates(), e);
            }
        };
    }

    private static SearchResult search(Map<String, String> predicates, Session session) throws RepositoryException, IOException {
        QueryObjectModelFactory qom = session.getWorkspace().getQueryManager().getQOMFactory();
        Map<String, String> top = new LinkedHashMap<>(predicates);
        String type = top.remove("type");
        String fulltext = top.remove("fulltext");
        String relPath = top.remove("fulltext.relPath");
        long offset = Long.parseLong(top.getOrDefault("p.offset", "0"));
        long limit = Long.parseLong(top.getOrDefault("p.limit", "-1"));
        boolean excerpt = Boolean.parseBoolean(top.getOrDefault("p.excerpt", "false"));
        top.keySet().removeAll(java.util.Arrays.asList("p.offset", "p.limit", "p.excerpt"));
        Constraint constraint = group(top, qom, session);
        NodeIterator nodes = qom.createQuery(qom.selector(type == null ? "nt:base" : type, SELECTOR), constraint, null, null)
                .execute().getNodes();
        FullText text = fulltext == null ? null : new FullText(fulltext);
        List<Hit> matches = new ArrayList<>();
        while (nodes.hasNext()) {
            Node node = nodes.nextNode();
            String plain = text == null ? null : plainText(node, relPath);
            int[] found = text == null ? null : text.find(plain);
            if (text == null || found != null) {
                String path = node.getPath();
                String snippet = excerpt && text != null ? excerpt(plain, found) : null;
                matches.add(new Hit() {
                    @Override
                    public String getPath() {
                        return path;
                    }

                    @Override
                    public String getExcerpt() {
                        return snippet;
                    }
                });
            }
        }
        int from = (int) Math.min(offset, matches.size());
        int to = limit < 0 ? matches.size() : (int) Math.min(matches.size(), from + limit);
        List<Hit> page = Collections.unmodifiableList(new ArrayList<>(matches.subList(from, to)));
        long total = matches.size();
        return new SearchResult() {
            @Override
            public long getTotalMatches() {
                return total;
            }

            @Override
            public List<Hit> getHits() {
                return page;
            }
        };
    }

    /** The constraint of one group: its predicates and subgroups joined by AND, or by OR with p.or=true. */
    private static Constraint group(Map<String, String> predicates, QueryObjectModelFactory qom, Session session)
            throws RepositoryException {
        Map<String, Map<String, String>> parts = new LinkedHashMap<>();
        boolean or = false;
        for (Map.Entry<String, String> entry : predicates.entrySet()) {
            String key = entry.getKey();
            if (key.equals("p.or")) {
                or = Boolean.parseBoolean(entry.getValue());
                continue;
            }
            int dot = key.indexOf('.');
            String head = dot < 0 ? key : key.substring(0, dot);
            String rest = dot < 0 ? "" : key.substring(dot + 1);
            parts.computeIfAbsent(head, k -> new LinkedHashMap<>()).put(rest, entry.getValue());
        }
        Constraint result = null;
        for (Map.Entry<String, Map<String, String>> part : parts.entrySet()) {
            Map<String, String> params = part.getValue();
            String name = part.getKey().replaceFirst("^\\d+_", "");
            Constraint constraint;
            if (name.equals("group")) {
                constraint = group(params, qom, session);
            } else if (name.equals("path")) {
                constraint = qom.descendantNode(SELECTOR, params.get(""));
            } else if (name.equals("nodename")) {
                String like = params.get("").replace("%", "\\%").replace("_", "\\_").replace('*', '%').replace('?', '_');
                constraint = qom.comparison(qom.nodeLocalName(SELECTOR), QueryObjectModelConstants.JCR_OPERATOR_LIKE,
                        qom.literal(session.getValueFactory().createValue(like)));
            } else if (name.equals("property") && params.get("value") != null) {
                constraint = qom.comparison(qom.propertyValue(SELECTOR, params.get("")), QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO,
                        qom.literal(session.getValueFactory().createValue(params.get("value"))));
            } else if (name.equals("property")) {
                constraint = qom.propertyExistence(SELECTOR, params.get(""));
            } else {
                throw new IllegalArgumentException("The host stand-in's query builder has no predicate " + part.getKey());
            }
            result = result == null ? constraint : or ? qom.or(result, constraint) : qom.and(result, constraint);
        }
        return result;
    }

    /** The text of the binaries of the node at relPath, or of the text binaries in the node's subtree, without markup. */
    private static String plainText(Node node, String relPath) throws RepositoryException, IOException {
        StringBuilder text = new StringBuilder();
        if (relPath != null) {
            if (node.hasProperty(relPath + "/jcr:data")) {
                text.append(read(node.getProperty(relPath + "/jcr:data").getBinary().getStream()));
            }
        } else {
            collect(node, text);
        }
        String plain = text.toString().replaceAll("(?s)<!--.*?-->|<!DOCTYPE[^\\[>]*(\\[.*?\\])?\\s*>|<\\?.*?\\?>|<!\\[CDATA\\[|]]>", " ")
                .replaceAll("<[^>]*>", " ");
        return StringEscapeUtils.unescapeXml(plain);
    }

    private static void collect(Node node, StringBuilder text) throws RepositoryException, IOException {
        String mime = node.hasProperty("jcr:mimeType") ? node.getProperty("jcr:mimeType").getString() : "";
        if (node.hasProperty("jcr:data") && (mime.startsWith("text/") || mime.contains("xml") || mime.contains("json"))) {
            text.append(read(node.getProperty("jcr:data").getBinary().getStream())).append('\n');
        }
        for (NodeIterator it = node.getNodes(); it.hasNext(); ) {
            collect(it.nextNode(), text);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
    }

    /** Up to 100 characters each side of the first match, HTML-escaped, the matched words in strong elements. */
    private static String excerpt(String text, int[] found) {
        int start = found.length == 0 ? 0 : Math.max(0, found[0] - 100);
        int end = Math.min(text.length(), found.length == 0 ? 200 : found[found.length - 1] + 100);
        StringBuilder html = new StringBuilder(start > 0 ? "..." : "");
        int at = start;
        for (int i = 0; i < found.length; i += 2) {
            if (found[i] >= at && found[i + 1] <= end) {
                html.append(StringEscapeUtils.escapeHtml4(text.substring(at, found[i]))).append("<strong>")
                        .append(StringEscapeUtils.escapeHtml4(text.substring(found[i], found[i + 1]))).append("</strong>");
                at = found[i + 1];
            }
        }
        html.append(StringEscapeUtils.escapeHtml4(text.substring(at, end))).append(end < text.length() ? "..." : "");
        return html.toString().replaceAll("\\s+", " ").trim();
    }

    /** A full-text expression: terms and quoted phrases, each a run of word patterns. */
    private static final class FullText {
        private final List<List<Pattern>> clauses = new ArrayList<>();

        FullText(String expression) {
            Matcher term = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(expression);
            while (term.find()) {
                List<Pattern> words = new ArrayList<>();
                for (String word : (term.group(1) != null ? term.group(1) : term.group(2)).split("[^\\p{L}\\p{N}*?]+")) {
                    if (!word.isEmpty()) {
                        words.add(Pattern.compile(Pattern.quote(word).replace("*", "\\E[\\p{L}\\p{N}]*\\Q")
                                .replace("?", "\\E[\\p{L}\\p{N}]\\Q"), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
                    }
                }
                if (!words.isEmpty()) {
                    clauses.add(words);
                }
            }
        }

        /** The start and end offsets of the matched words, in text order; null when a term does not match. */
        int[] find(String text) {
            List<int[]> tokens = new ArrayList<>();
            for (Matcher word = WORD.matcher(text); word.find(); ) {
                tokens.add(new int[] {word.start(), word.end()});
            }
            List<int[]> found = new ArrayList<>();
            for (List<Pattern> clause : clauses) {
                int at = -1;
                for (int i = 0; at < 0 && i + clause.size() <= tokens.size(); i++) {
                    boolean match = true;
                    for (int k = 0; match && k < clause.size(); k++) {
                        int[] token = tokens.get(i + k);
                        match = clause.get(k).matcher(text.substring(token[0], token[1])).matches();
                    }
                    at = match ? i : -1;
                }
                if (at < 0) {
                    return null;
                }
                for (int k = 0; k < clause.size(); k++) {
                    found.add(tokens.get(at + k));
                }
            }
            found.sort((a, b) -> Integer.compare(a[0], b[0]));
            int[] offsets = new int[found.size() * 2];
            for (int i = 0; i < found.size(); i++) {
                offsets[2 * i] = found.get(i)[0];
                offsets[2 * i + 1] = found.get(i)[1];
            }
            return offsets;
        }
    }
}
