/*
 * Stand-in for the platform's workflow service (not the platform's code); the host stand-in's small
 * engine (stubs/host/HostWorkflow.java) implements it.
 */
package com.day.cq.workflow;

import javax.jcr.Session;

public interface WorkflowService {

    /** A workflow session that starts workflows for the user of this session. */
    WorkflowSession getWorkflowSession(Session session);
}
