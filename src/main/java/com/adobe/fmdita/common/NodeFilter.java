package com.adobe.fmdita.common;

import javax.jcr.Session;

/**
 * Decides whether a path is taken into a traversal.
 */
@FunctionalInterface
public interface NodeFilter {

    boolean accept(Session session, String path);
}
