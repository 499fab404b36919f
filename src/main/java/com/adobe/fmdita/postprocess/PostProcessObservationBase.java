/*
 * Tracks whether post processing runs on this node. It is active only when it is both enabled and
 * the leader, and each change of that state starts or stops worker threads through the subclass
 * hooks.
 */
package com.adobe.fmdita.postprocess;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PostProcessObservationBase {
    
    protected boolean isActivated = false;
    protected boolean isEnabled;
    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected void updatePostProcessingStatus(String slingId, Boolean isLeader) {
        // For example, enabled with isLeader false gives false. A repeated update with an
        // unchanged result returns early, so workers are never started twice.
        boolean nextState = isEnabled && isLeader;
        if (isActivated == nextState) {
            // already in the requested state
            return;
        }
        
        isActivated = nextState;
        ReferenceManagement.setIsEnabled(isActivated);
        String className = getClass().getName();
        if (nextState) {
            initThreads();
            log.info("Activated {} on node {}.", className, slingId);
        } else {
            deinitThreads();
            log.info("Deactivated {} on node {}. isLeader = {}.", className, slingId, isLeader);
        }
    }

    public abstract void initThreads();
    public abstract void deinitThreads();
}
