/*
 * Stand-in for the platform's DAM revision (not the platform's code): a JCR version of an asset,
 * made by Asset.createRevision.
 */
package com.day.cq.dam.api;

import javax.jcr.version.Version;

public interface Revision {

    Version getVersion();

    /** The label given when the revision was made. */
    String getLabel();
}
