/*
 * Picks a version by its exact name from one version history, for the "version" key of
 * VersionContextManager.
 */
package com.adobe.fmdita.versioncontext;

import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionByName implements VersionByContext {
    protected static final Logger log = LoggerFactory.getLogger(VersionByName.class);
    VersionHistory vHistory;
    String versionName;

    VersionByName(VersionHistory vHistory, String versionName) {
        this.vHistory = vHistory;
        this.versionName = versionName;
    }

    /**
     * A failed lookup, such as a name not in the history, is logged and yields null, so
     * resolveVersion tries the next context key.
     */
    public Version getVersion() {
        Version ver = null;
        try {
            ver = vHistory.getVersion(versionName);
        } catch (Exception ex) {
            log.warn("Error: Could not fetch latest version", ex);
        }
        return ver;
    }
}
