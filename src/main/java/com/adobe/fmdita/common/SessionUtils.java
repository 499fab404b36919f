package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Marks the saves of a session as made by a workflow process (the user data of its observation
 * events), so that the platform's DAM launchers leave them alone, and takes the mark off again.
 */
@Component
@Service(SessionUtils.class)
public class SessionUtils {

    static final String WORKFLOW_PROCESS = "changedByWorkflowProcess";

    public void updateSessionToSaveAsWorkflowProcess(Session session) throws RepositoryException {
        session.getWorkspace().getObservationManager().setUserData(WORKFLOW_PROCESS);
    }

    public void revertSessionToSaveAsWorkflowProcess(Session session) throws RepositoryException {
        session.getWorkspace().getObservationManager().setUserData(null);
    }

    public void updateResolverSessionToSaveAsWorkflowProcess(ResourceResolver resolver) throws RepositoryException {
        updateSessionToSaveAsWorkflowProcess(resolver.adaptTo(Session.class));
    }

    public void revertResolverSessionToSaveAsWorkflowProcess(ResourceResolver resolver) throws RepositoryException {
        revertSessionToSaveAsWorkflowProcess(resolver.adaptTo(Session.class));
    }
}
