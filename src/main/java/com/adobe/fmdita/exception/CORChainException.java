package com.adobe.fmdita.exception;

/**
 * A step of a post-processing chain failed.
 */
public class CORChainException extends ApplicationException {

    public CORChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
