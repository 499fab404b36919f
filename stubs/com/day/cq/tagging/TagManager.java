/*
 * Stand-in for the platform's tag manager (not the platform's code), obtained by adapting a
 * ResourceResolver; tags are cq:Tag nodes under /content/cq:tags. Implemented by the host stand-in
 * (stubs/host/HostTagging.java).
 */
package com.day.cq.tagging;

import java.util.Iterator;

public interface TagManager {

    /** The namespaces: the tags right under /content/cq:tags. */
    Iterator<Tag> getNamespacesIter();

    /**
     * Gives the tag of this ID ("namespace:a/b", or its path under /content/cq:tags), creating it and
     * its missing parents with this title and description, and saving, when it does not exist yet.
     */
    Tag createTag(String tagID, String title, String description) throws InvalidTagFormatException;
}
