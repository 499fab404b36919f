/*
 * Stand-in for the platform's tag (not the platform's code): a cq:Tag node under /content/cq:tags.
 */
package com.day.cq.tagging;

import java.util.Iterator;

public interface Tag {

    /** "namespace:" for a namespace, "namespace:a/b" for the tag at /content/cq:tags/namespace/a/b. */
    String getTagID();

    /** The titles of the namespace and the tags down to this one, in the form of the ID: "Namespace:A/B". */
    String getTitlePath();

    /** The tags right under this one. */
    Iterator<Tag> listChildren();
}
