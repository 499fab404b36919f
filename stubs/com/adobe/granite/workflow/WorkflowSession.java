/*
 * Stand-in for the platform's workflow session as a step sees it (not the platform's code): it
 * adapts to the engine's JCR Session and ResourceResolver.
 */
package com.adobe.granite.workflow;

public interface WorkflowSession {

    <AdapterType> AdapterType adaptTo(Class<AdapterType> type);
}
