/*
 * Stand-in for the platform's workflow data as a step sees it (not the platform's code).
 */
package com.adobe.granite.workflow.exec;

public interface WorkflowData {

    Object getPayload();
}
