package com.adobe.fmdita.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Helpers for repository paths and the links (href, conref, data) that DITA files hold. A link is
 * a path, relative to the folder of the file that holds it or absolute, optionally followed by
 * "#" and a bookmark; or an absolute URL with a scheme (http:, mailto:, ...).
 */
public class PathUtils {

    /** Characters kept as they are when a link is encoded. */
    private static final String URI_SAFE = "-._~!$&'()*+,;=:@/#";

    /** Joins two paths with exactly one "/". */
    public static String appendPath(String path, String child) {
        return StringUtils.removeEnd(path, "/") + "/" + StringUtils.removeStart(child, "/");
    }

    /** Replaces the extension of a name, or adds it when there is none: ("a.xml", ".ditamap") gives "a.ditamap". */
    public static String changeExtension(String name, String extension) {
        return FilenameUtils.removeExtension(name) + extension;
    }

    /** True when the path's extension is one of these, ignoring case. */
    public static boolean checkExtension(String path, List<String> extensions) {
        String extension = FilenameUtils.getExtension(getURLWithoutBookmark(path));
        for (String candidate : extensions) {
            if (candidate.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the link points into the repository: not blank, not a URL with a scheme, and, when
     * relative, resolvable against the file that holds it without leaving the root.
     */
    public static boolean checkIfValidAEMURI(String uri, String docPath) {
        if (StringUtils.isBlank(uri) || isAbsoluteURL(uri)) {
            return false;
        }
        if (isAbsolutePath(uri)) {
            return normalize(getURLWithoutBookmark(uri)) != null;
        }
        return docPath != null && normalize(resolve(docPath, getURLWithoutBookmark(uri))) != null;
    }

    /** URL-decodes a link that points into the repository; a URL with a scheme stays as it is. */
    public static String decodeIfInternal(String value, String encoding) {
        if (StringUtils.isEmpty(value) || isAbsoluteURL(value)) {
            return value;
        }
        try {
            // Only %XX sequences are decoded: a "+" in a file name stays a "+".
            return URLDecoder.decode(value.replace("+", "%2B"), encoding == null ? "UTF-8" : encoding);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    /** Percent-encodes a link that points into the repository, keeping "/", "#" and the other URI characters. */
    public static String encodeIfInternal(String value, String encoding) {
        if (StringUtils.isEmpty(value) || isAbsoluteURL(value)) {
            return value;
        }
        Charset charset = Charset.forName(encoding == null ? "UTF-8" : encoding);
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 128 && (Character.isLetterOrDigit(c) || URI_SAFE.indexOf(c) >= 0)) {
                encoded.append(c);
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < value.length() ? i + 2 : i + 1;
                for (byte b : value.substring(i, end).getBytes(charset)) {
                    encoded.append('%').append(String.format("%02X", b & 0xff));
                }
                i = end - 1;
            }
        }
        return encoded.toString();
    }

    /**
     * Resolves a link against the folder of the file that holds it, as a URI reference resolves:
     * "" gives the file itself, "#t" the file with that bookmark, and "../b.dita" the path with ".."
     * removed. An absolute path or URL comes back unchanged.
     */
    public static String getAbsolutePath(String docPath, String link) {
        if (link == null || isAbsolutePath(link) || isAbsoluteURL(link)) {
            return link;
        }
        String bookmark = getBookmark(link, true);
        String path = getURLWithoutBookmark(link);
        String absolute = path.isEmpty() ? getURLWithoutBookmark(docPath) : resolve(docPath, path);
        String normalized = normalize(absolute);
        return (normalized == null ? absolute : normalized) + (bookmark == null ? "" : bookmark);
    }

    /** The part after the first "#" (with the "#" when includeHash), or null when there is none. */
    public static String getBookmark(String link, boolean includeHash) {
        int hash = link == null ? -1 : link.indexOf('#');
        if (hash < 0) {
            return null;
        }
        return link.substring(includeHash ? hash : hash + 1);
    }

    /** The last segment of a path. */
    public static String getNodeName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The last segment of a path without its extension: "/a/intro.v2.dita" gives "intro.v2". */
    public static String getNodeNameWithoutExtension(String path) {
        return FilenameUtils.removeExtension(getNodeName(path));
    }

    /** The path of the parent: "/a/b" gives "/a", "/a" gives "/". */
    public static String getNodeParentPath(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    /** The link without its bookmark, or the file's own path when only a bookmark is left ("#t"). */
    public static String getNonEmptyURLWithoutBookmark(String link, String docPath) {
        String path = getURLWithoutBookmark(link);
        return StringUtils.isEmpty(path) ? docPath : path;
    }

    /**
     * The path that leads from a folder to a target: ("/a/b", "/a/c/d.dita") gives "../c/d.dita".
     * Windows separators count as "/".
     */
    public static String getRelativePath(String basePath, String targetPath) {
        String[] base = StringUtils.split(FilenameUtils.separatorsToUnix(basePath), '/');
        String[] target = StringUtils.split(FilenameUtils.separatorsToUnix(targetPath), '/');
        int common = 0;
        while (common < base.length && common < target.length && base[common].equals(target[common])) {
            common++;
        }
        List<String> relative = new ArrayList<>();
        for (int i = common; i < base.length; i++) {
            relative.add("..");
        }
        relative.addAll(Arrays.asList(target).subList(common, target.length));
        return String.join("/", relative);
    }

    /** The link before its first "#". */
    public static String getURLWithoutBookmark(String link) {
        int hash = link == null ? -1 : link.indexOf('#');
        return hash < 0 ? link : link.substring(0, hash);
    }

    public static boolean isAbsolutePath(String path) {
        return path != null && path.startsWith("/");
    }

    /** True when the link starts with a URI scheme, such as "http:", "https:", "mailto:" or "ftp:". */
    public static boolean isAbsoluteURL(String link) {
        return link != null && link.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:.*");
    }

    /** True when the path is the ancestor path itself or lies below it. */
    public static boolean isDescendant(String path, String ancestorPath) {
        return path.equals(ancestorPath) || path.startsWith(StringUtils.removeEnd(ancestorPath, "/") + "/");
    }

    /** True for a web address (http, https). */
    public static boolean isWebUrl(String path) {
        String lower = StringUtils.lowerCase(path);
        return lower != null && (lower.startsWith("http://") || lower.startsWith("https://"));
    }

    /** The node that a link of the file at docNode points to. */
    public static Node resolveRelativePath(Node docNode, String link) throws RepositoryException {
        return docNode.getSession().getNode(getAbsolutePath(docNode.getPath(), getURLWithoutBookmark(link)));
    }

    /** The name without its extension: "intro.v2.dita" gives "intro.v2". */
    public static String stripFileExtension(String name) {
        return FilenameUtils.removeExtension(name);
    }

    private static String resolve(String docPath, String relative) {
        return StringUtils.removeEnd(getNodeParentPath(getURLWithoutBookmark(docPath)), "/") + "/" + relative;
    }

    /** Removes "." and ".." segments; null when ".." would leave the root. */
    private static String normalize(String path) {
        return FilenameUtils.normalizeNoEndSeparator(path, true);
    }
}
