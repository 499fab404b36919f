/*
 * Picks the newest non-root version of one node by creation time. It is the strategy
 * VersionContextManager registers under the "latest" key, built for one node path.
 */
package com.adobe.fmdita.versioncontext;

import java.util.Date;

import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LatestVersion implements VersionByContext{
    protected static final Logger log = LoggerFactory.getLogger(LatestVersion.class);

    String currNodePath;
    VersionManager vManager;
    LatestVersion(VersionManager vManager,String currNodePath) {
        this.currNodePath = currNodePath;
        this.vManager = vManager;
    }

    /**
     * Scans every version in the node's history, skips the root version and keeps the one with the
     * greatest created time; on equal times the first one seen stays. Returns null when the
     * history holds only the root version or the lookup fails, which is only logged.
     */
    public Version getVersion(){
        Version latest = null;
        try{
            VersionHistory vh = vManager.getVersionHistory(currNodePath);
            VersionIterator vi = vh.getAllVersions();
            while (vi.hasNext()) {
                Version ver = vi.nextVersion();
                if (ver.getName().equals("jcr:rootVersion")) {
                    continue;
                }
                if(latest==null){
                    latest = ver;
                }
                Date latestDate = latest.getCreated().getTime();
                Date currentDate = ver.getCreated().getTime();
                if (latestDate.compareTo(currentDate) < 0) {
                    latest = ver;
                }
            }
        }catch(Exception ex){
            log.warn("Error: Could not fetch latest version", ex);
        }
        return latest;
    }
}
