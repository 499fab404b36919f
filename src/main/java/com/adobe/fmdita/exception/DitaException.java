package com.adobe.fmdita.exception;

/**
 * Input that is not a DITA document. Checked, and apart from the XML, IO and repository
 * exceptions that callers catch beside it.
 */
public class DitaException extends Exception {

    public DitaException(String message) {
        super(message);
    }
}
