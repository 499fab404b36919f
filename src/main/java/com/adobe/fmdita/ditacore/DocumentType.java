package com.adobe.fmdita.ditacore;

/*
 * Enumeration of all the types of doc
 */

public enum DocumentType {
    /**
     * DitaDoc.getDocumentType never assigns UNKNOWN; it returns null instead.
     */
    UNKNOWN, MAP, TOPIC
}
