/*
 * Exposes switches for the publish workflow, a publish service URL, and a list of workflow step
 * failures.
 */
package com.adobe.fmdita.service;

import java.util.List;

public interface PublishWorkflowConfiguration {
	
    boolean useSplitWorkflow();

    boolean usePublishMicroService();

    boolean usePublishMicroServiceForNativePdf();

    String publishServiceUrl();
    
    List<String> workflowStepFailures();
}
