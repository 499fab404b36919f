/*
 * Mutable holder for one generation record: a uuid, a context ID and a site path, stored and
 * returned as given with no checks.
 */
package com.adobe.fmdita.output;

public class GenerationData {
    private String uuid;
    private String contextID;
    private String sitePath;

    public GenerationData() { }

    /**
     * Leaves contextID null; callers that need it call setContextID afterwards.
     */
    public GenerationData(String uuid, String sitePath) {
        this.uuid = uuid;
        this.sitePath = sitePath;
    }

    public String getSitePath() {
        return sitePath;
    }

    public void setSitePath(String sitePath) {
        this.sitePath = sitePath;
    }

    public String getContextID() {
        return contextID;
    }

    public void setContextID(String contextID) {
        this.contextID = contextID;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
