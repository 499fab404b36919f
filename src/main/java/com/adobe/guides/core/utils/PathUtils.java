package com.adobe.guides.core.utils;

/**
 * Path helpers, reached through {@link #getInstance()}.
 */
public class PathUtils {

    private static final PathUtils INSTANCE = new PathUtils();

    public static PathUtils getInstance() {
        return INSTANCE;
    }

    /** The path with one "/" at its end: "/a" gives "/a/", "/a/" stays. */
    public String appendSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }
}
