package com.adobe.fmdita.common;

public class NodeUrlUtil {

    /** Joins a node path and a child path with exactly one "/". */
    public static String appendPath(String path, String child) {
        return PathUtils.appendPath(path, child);
    }
}
