package com.adobe.fmdita.exception;

/**
 * A request names an operation that the servlet does not offer.
 */
public class InvalidDXMLOperation extends Exception {

    public InvalidDXMLOperation(String message) {
        super(message);
    }
}
