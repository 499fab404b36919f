/*
 * Opens the binary content of the original rendition stored under a given JCR node. Any missing
 * node or property, or a failure to read it, becomes an ApplicationException. The caller owns the
 * returned stream and must close it.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.InputStreamReader;

import java.io.InputStream;

import javax.jcr.Node;

public class JcrInputStreamReader implements InputStreamReader {

    Node node;

    public JcrInputStreamReader(Node node) {
        this.node = node;
    }

    @Override
    public InputStream read() throws ApplicationException {

        try {
            String path = "/jcr:content/renditions/original/jcr:content";
            // The leading slash is cut off because getNode on a node takes a path relative to it.
            return node
                    .getNode(path.substring(1))
                    .getProperty("jcr:data").getBinary()
                    .getStream();
        } catch (Exception e) {
            throw new ApplicationException("Failed to read using JCR input stream reader", e);
        }
    }



}
