package com.adobe.fmdita.exception;

/**
 * Thrown by a job that stops because its cancellation was requested.
 */
public class JobCancelledException extends Exception {

    public JobCancelledException() {
        super("Job cancelled");
    }
}
