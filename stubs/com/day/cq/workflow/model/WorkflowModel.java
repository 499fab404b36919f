/*
 * Stand-in for the platform's workflow model (not the platform's code): a node under
 * /var/workflow/models whose multi-value property "steps" lists its steps by process.label.
 */
package com.day.cq.workflow.model;

public interface WorkflowModel {
}
