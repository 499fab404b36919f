package com.adobe.fmdita.exception;

/**
 * Checked failure of the bundle's own operations. Callers declare it or wrap other failures in it,
 * keeping the cause.
 */
public class ApplicationException extends Exception {

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
