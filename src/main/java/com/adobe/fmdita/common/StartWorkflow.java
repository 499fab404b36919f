package com.adobe.fmdita.common;

import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;

import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;

/**
 * Starts a workflow model of the platform on a repository path, with metadata.
 */
@Component(immediate = true)
@Service(StartWorkflow.class)
public class StartWorkflow {

    @Reference
    private WorkflowService workflowService;

    @Reference
    private SlingRepository repository;

    /**
     * Starts the model (its path, or its id under /var/workflow/models) on the payload for the
     * user of the session; the metadata goes into the workflow's metadata.
     */
    public void startWorkflow(Session session, String payload, String model, Map<String, Object> metadata)
            throws WorkflowException {
        WorkflowSession workflowSession = workflowService.getWorkflowSession(session);
        WorkflowData data = workflowSession.newWorkflowData("JCR_PATH", payload);
        if (metadata != null) {
            data.getMetaDataMap().putAll(metadata);
        }
        workflowSession.startWorkflow(workflowSession.getModel(model), data);
    }

    public void startWorkflow(Session session, String payload, String model) throws WorkflowException {
        startWorkflow(session, payload, model, null);
    }

    /**
     * Same, for the bundle's service user.
     */
    public void startWorkflowWithServiceUser(String payload, String model, Map<String, Object> metadata)
            throws WorkflowException {
        Session session = null;
        try {
            session = repository.loginService("fmdita-serviceuser", null);
            startWorkflow(session, payload, model, metadata);
        } catch (RepositoryException e) {
            throw new WorkflowException("Unable to start " + model + " as the service user", e);
        } finally {
            if (session != null) {
                session.logout();
            }
        }
    }
}
