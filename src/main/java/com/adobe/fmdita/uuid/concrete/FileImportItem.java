/*
 * Public-field carrier for one file to import. It holds its repository path, content stream, MIME
 * type and a flag about its UUID property. The stream is stored, not read or closed here.
 */
package com.adobe.fmdita.uuid.concrete;

import java.io.InputStream;

public class FileImportItem {
    public String path;
    public InputStream inputStream;
    public String mimeType;
    /**
     * Boxed Boolean, so it can also be null.
     */
    public Boolean doesNotHaveUUIDProp;

    public FileImportItem(String path, InputStream inputStream, String mimeType, Boolean doesNotHaveUUIDProp) {
        this.path = path;
        this.inputStream = inputStream;
        this.mimeType = mimeType;
        this.doesNotHaveUUIDProp = doesNotHaveUUIDProp;
    }
}
