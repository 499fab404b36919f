/*
 * Stand-in for the platform's workflow session (not the platform's code).
 */
package com.day.cq.workflow;

import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;

public interface WorkflowSession {

    /** The model at this path, or at /var/workflow/models/&lt;id&gt;; a WorkflowException when there is none. */
    WorkflowModel getModel(String id) throws WorkflowException;

    /** New workflow data: the payload (for "JCR_PATH", a repository path) with empty metadata. */
    WorkflowData newWorkflowData(String payloadType, Object payload);

    /** Records a workflow instance of this model on this data, and runs the model's steps. */
    void startWorkflow(WorkflowModel model, WorkflowData data) throws WorkflowException;
}
