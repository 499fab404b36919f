/*
 * Stand-in for the platform's workflow exception (not the platform's code).
 */
package com.day.cq.workflow;

public class WorkflowException extends Exception {

    public WorkflowException(String message) {
        super(message);
    }

    public WorkflowException(String message, Throwable cause) {
        super(message, cause);
    }
}
