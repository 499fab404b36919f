/*
 * Stand-in for the platform's workflow data (not the platform's code): a payload with its metadata.
 */
package com.day.cq.workflow.exec;

import com.day.cq.workflow.metadata.MetaDataMap;

public interface WorkflowData {

    MetaDataMap getMetaDataMap();
}
