package com.adobe.fmdita.exception;

/**
 * A file is created with a UUID that another file already holds. Checked, so that callers pass it
 * on unchanged instead of wrapping it.
 */
public class UUIDExistsException extends Exception {

    public UUIDExistsException(String message) {
        super(message);
    }
}
