/*
 * Immutable pair of a path and a text reason for one import item that failed.
 */
package com.adobe.fmdita.uuid.concrete;

public class FileImportItemError {
    public final String path;
    public final String reason;

    public FileImportItemError(final String path, final String reason) {
        this.path = path;
        this.reason = reason;
    }
}
