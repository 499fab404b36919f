/*
 * Replaces literal text in the text and CDATA of DITA documents, either for one file or for every
 * file a Finder reports. replaceAll pages through the hits, drops ignored paths, runs
 * replaceInFile on each file in order, logs each outcome and pauses between batches. replaceInFile
 * builds one pattern from the options, rewrites matching text nodes through replaceInText and
 * writes the document back.
 */
package com.adobe.fmdita.dita.replace;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.day.cq.dam.api.Asset;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Service class to replace text in the text of dita files. A file's result is "" when the text
 * was replaced, ReplaceResult.NOVERSION when it was replaced but its version could not be made,
 * else the error.
 */
@Component(
        metatype = false,
        immediate = true
)
@Service(Replacer.class)
public class Replacer {
    protected final static Logger LOG = LoggerFactory.getLogger(Replacer.class);

    /**
     * Each user gets a folder under this root, named by the escaped user id; replaceAll deletes
     * and rewrites that folder on every run.
     */
    static final String LOG_ROOT = "/var/dxml/temp/replaceall";
    static final String LOG_FILE = "logs.txt";

    @Reference
    private Finder finder;

    /**
     * Replaces the text in every file that the finder finds for it (under path, or in the map at
     * path), but those at or under the comma-separated "ignoredpaths". After every "batch" files
     * it pauses "wait" milliseconds. The changes are saved, and the log of the run replaces the
     * user's earlier one under /var/dxml/temp/replaceall.
     */
    public Map<String, String> replaceAll(Session session, String path, String findText, String replaceText,
            Map<String, String> options, ResourceResolver resolver, FinderType finderType)
            throws RepositoryException, InterruptedException {
        // All hits are gathered before any file changes, so the set and the count in the first log
        // line are fixed for the run.
        Set<String> files = findFiles(session, path, findText, options, finderType);
        ReplaceAllLogger logger = new ReplaceAllLogger(path, LOG_ROOT + "/" + Text.escapeIllegalJcrChars(session.getUserID()), LOG_FILE);
        logger.appendMessage(String.format("Replacing '%s' with '%s' in %d files of %s", findText, replaceText, files.size(), path));
        // A missing or non-numeric batch or wait becomes 0, and either being 0 turns the pause
        // off.
        int batch = NumberUtils.toInt(options.get("batch"), 0);
        long wait = NumberUtils.toLong(options.get("wait"), 0);
        Map<String, String> results = new LinkedHashMap<>();
        int done = 0;
        for (String file : files) {
            ReplaceAllFileResultDao result = replaceInFile(session, file, findText, replaceText, options, resolver);
            results.put(result.path, result.result);
            // Only an empty result means the text was replaced with no problem; NOVERSION,
            // not-found and failure results all go to the error log.
            if (result.result.isEmpty()) {
                logger.appendMessage(String.format("%s: %d replaced", result.path, result.noOfOccurrencesReplaced));
            } else {
                logger.appendErrorMessage(String.format("%s: %s", result.path, result.result));
            }
            // ++done runs only when batch is positive. With batch 10 and 25 files it sleeps after
            // the 10th and 20th file; done < files.size() skips the sleep after the last one.
            if (batch > 0 && ++done % batch == 0 && done < files.size() && wait > 0) {
                Thread.sleep(wait);
            }
        }
        logger.appendMessage(String.format("%d files changed, %d errors", files.size() - logger.getExceptionCount(),
                logger.getExceptionCount()));
        if (session.nodeExists(logger.logPath)) {
            session.getNode(logger.logPath).remove();
        }
        NodeUtils.createNTFile(session, logger.logPath + "/" + logger.logFileName, logger.getLogs(), false);
        NodeUtils.createNTFile(session, logger.logPath + "/logs.html", logger.getHtmlLogs(), true);
        return results;
    }

    /**
     * Replaces the text in the text of one file ("ignorecase" and "exact", as a whole word, when
     * "true") and writes it back as its resource, which runs its modification in UUID mode; with
     * "createversion" "true" a version commented "verioncomments" is made.
     */
    public String replaceAllInFile(Session session, String path, String findText, String replaceText,
            Map<String, String> options, ResourceResolver resolver) {
        return replaceInFile(session, path, findText, replaceText, options, resolver).result;
    }

    private Set<String> findFiles(Session session, String path, String findText, Map<String, String> options,
            FinderType finderType) {
        String[] ignored = MiscUtils.split(options.get("ignoredpaths"), "\\s*,\\s*");
        Set<String> files = new LinkedHashSet<>();
        int offset = 0;
        FindResults found;
        // Pages by offset: each page adds its hit count, ignored hits included, and the loop ends
        // on an empty page or once offset reaches totalCount. With 100 hits per page and
        // totalCount 250, it asks at offsets 0, 100 and 200.
        do {
            found = finder.find(session, path, findText, offset, options.get("exact"), finderType, options.get("direct"));
            LOG.debug("Found for replace all: {}", found.getHitsAsString());
            for (FindResult hit : found.hits) {
                if (!isIgnored(hit.path, ignored)) {
                    files.add(hit.path);
                }
            }
            offset += found.hits.size();
        } while (!found.hits.isEmpty() && offset < found.totalCount);
        return files;
    }

    private static boolean isIgnored(String path, String[] ignored) {
        for (String ignore : ignored) {
            // Matches the path itself or anything below it: ignoring /a/b covers /a/b/c but not
            // /a/bc.
            if (!ignore.isEmpty() && (path.equals(ignore) || path.startsWith(ignore + "/"))) {
                return true;
            }
        }
        return false;
    }

    private ReplaceAllFileResultDao replaceInFile(Session session, String path, String findText, String replaceText,
            Map<String, String> options, ResourceResolver resolver) {
        try {
            JcrResource resource = ReferenceFactory.getInstance().getReference(null, path).accept(ResourceFactory.getInstance(session));
            Document doc = resource.readResourceAsDoc();
            // Quoting makes the find text literal. Exact mode adds lookarounds so no letter, digit
            // or underscore touches the match: "cat" matches in "a cat." but not in "cats" or
            // "my_cat".
            String regex = Pattern.quote(findText);
            if ("true".equalsIgnoreCase(options.get("exact"))) {
                regex = "(?<![\\p{L}\\p{N}_])" + regex + "(?![\\p{L}\\p{N}_])";
            }
            Pattern pattern = Pattern.compile(regex,
                    "true".equalsIgnoreCase(options.get("ignorecase")) ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
            // quoteReplacement keeps $ and \ in the replacement literal instead of treating them
            // as group references.
            long count = replaceInText(doc.getDocumentElement(), pattern, Matcher.quoteReplacement(replaceText));
            // With no match, nothing is written and the file gets an error result.
            if (count == 0) {
                return new ReplaceAllFileResultDao(resource.getPath(), "Text not found: " + findText);
            }
            resource.writeDocToResource(doc);
            String result = "";
            // The text is already written here, so a failed version leaves the replacement in
            // place and only changes the result to NOVERSION.
            if ("true".equalsIgnoreCase(options.get("createversion"))) {
                try {
                    resolver.getResource(resource.getPath()).adaptTo(Asset.class).createRevision("", options.get("verioncomments"));
                } catch (Exception e) {
                    LOG.warn("Error: unable to create a version of {}", resource.getPath(), e);
                    result = ReplaceResult.NOVERSION;
                }
            }
            return new ReplaceAllFileResultDao(resource.getPath(), result, count);
        } catch (Exception e) {
            LOG.warn("Error: unable to replace text in {}", path, e);
            return new ReplaceAllFileResultDao(path, "Unable to replace text: " + e.getMessage());
        }
    }

    /** Replaces in the text and CDATA under the node, and gives the number of replacements. */
    private static long replaceInText(Node node, Pattern pattern, String replacement) {
        long count = 0;
        // Recurses into every non-text child. Attributes are not children, so their values are
        // never changed, and comments or processing instructions have no children and add 0.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                Matcher matcher = pattern.matcher(child.getNodeValue());
                // Each text node is matched on its own, so text split by markup, such as
                // ca<b>t</b>, is not found.
                StringBuffer text = new StringBuffer();
                while (matcher.find()) {
                    matcher.appendReplacement(text, replacement);
                    count++;
                }
                child.setNodeValue(matcher.appendTail(text).toString());
            } else {
                count += replaceInText(child, pattern, replacement);
            }
        }
        return count;
    }

    protected void bindFinder(Finder finder) {
        this.finder = finder;
    }

    /**
     * Clears the field only for the same instance, so a newer Finder that was bound first is kept.
     */
    protected void unbindFinder(Finder finder) {
        if (this.finder == finder) {
            this.finder = null;
        }
    }
}
