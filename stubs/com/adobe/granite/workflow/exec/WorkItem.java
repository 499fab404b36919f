/*
 * Stand-in for the platform's work item (not the platform's code): the step of a running workflow.
 */
package com.adobe.granite.workflow.exec;

public interface WorkItem {

    WorkflowData getWorkflowData();
}
