/*
 * Stand-in for the platform's workflow step interface (not the platform's code): a service with a
 * process.label, run by the host stand-in's engine for each model step of that label.
 */
package com.adobe.granite.workflow.exec;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.metadata.MetaDataMap;

public interface WorkflowProcess {

    void execute(WorkItem item, WorkflowSession session, MetaDataMap args) throws WorkflowException;
}
