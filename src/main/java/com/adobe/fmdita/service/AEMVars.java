/*
 * Exposes the platform version string, the workflow root and template-based workflow model lookup.
 */
package com.adobe.fmdita.service;

public interface AEMVars {
    String getAEMVersion();
    String getWorkflowRoot();
    String getWorkflowModel(String workflowModelTemplate);
}
