/*
 * Stand-in for the platform's DAM asset (not the platform's code): a dam:Asset node, obtained by
 * adapting its Resource; implemented by the host stand-in (stubs/host/HostDam.java).
 */
package com.day.cq.dam.api;

import java.io.InputStream;

public interface Asset {

    /** The MIME type of the original rendition, or null when the asset has none. */
    String getMimeType();

    /** Saves pending changes and checks in the asset as a new JCR version, with this label (if not empty) and comment. */
    Revision createRevision(String label, String comment) throws Exception;

    /** Creates or replaces the rendition of this name with the stream's content, and saves; a repository error is thrown as an IllegalStateException. */
    void addRendition(String name, InputStream is, String mimeType);
}
