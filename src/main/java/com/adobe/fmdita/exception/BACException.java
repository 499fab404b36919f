package com.adobe.fmdita.exception;

/**
 * Failure of a bulk activation collection operation.
 */
public class BACException extends Exception {

    public BACException(String message, Throwable cause) {
        super(message, cause);
    }
}
