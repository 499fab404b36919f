/*
 * Unchecked exception whose two constructors pass message and cause straight to RuntimeException.
 */
package com.adobe.fmdita.exception;

public class GuidesException extends RuntimeException {

    public GuidesException(String message) {
        super(message);
    }

    public GuidesException(String message, Throwable cause) {
        super(message, cause);
    }

}
