/*
 * Stand-in for the platform's DAM asset manager (not the platform's code), obtained by adapting a
 * ResourceResolver; implemented by the host stand-in (stubs/host/HostDam.java).
 */
package com.day.cq.dam.api;

import java.io.InputStream;

public interface AssetManager {

    /**
     * Creates the asset at this path, with missing folders, or updates it: a dam:Asset with jcr:content,
     * its metadata and, when a stream is given, the original rendition (nt:file) with this MIME type.
     * A repository error is thrown as an IllegalStateException.
     */
    Asset createAsset(String path, InputStream is, String mimeType, boolean doSave);
}
