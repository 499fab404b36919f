/*
 * Picks the version that carries a given label in one version history, for the "label" key of
 * VersionContextManager.
 */
package com.adobe.fmdita.versioncontext;

import com.adobe.fmdita.common.NodeUtils;

import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionByLabel implements VersionByContext{
    protected static final Logger log = LoggerFactory.getLogger(VersionByLabel.class);
    VersionHistory vHistory;
    String label;

    VersionByLabel(VersionHistory vHistory, String label) {
        this.label = label;
        this.vHistory = vHistory;
    }
    /**
     * A null label yields null, so resolveVersion moves on to the next context key; otherwise the
     * lookup is handed to NodeUtils.
     */
    public Version getVersion(){
        if(label==null)
            return null;
        return NodeUtils.getNodeForWhichlabelExistsInNodeHistory(vHistory, label);
    }

}
