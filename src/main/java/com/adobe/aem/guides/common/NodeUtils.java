/*
 * Reads the MIME type stored on an asset's original rendition in the repository. It falls back to
 * application/xml when the node or property cannot be read or holds an empty value.
 */
package com.adobe.aem.guides.common;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeUtils {

    private final static Logger log = LoggerFactory.getLogger(NodeUtils.class);

    public static String getMimeType(Session session, String path) {

        String mimeType = "application/xml";

        try {
            // The lookup goes to <path>/jcr:content/renditions/original/jcr:content. If that node
            // is absent, getNode throws and the default is returned.
            Node n = session.getNode(path + "/jcr:content/renditions/original/jcr:content");
            // An empty string property counts as missing, so the default stays.
            if (n.hasProperty("jcr:mimeType") && StringUtils.isNotEmpty(n.getProperty("jcr:mimeType").getString())) {
                mimeType = n.getProperty("jcr:mimeType").getString();
            }

        } catch (RepositoryException e) {
            log.warn("Failed to get mime type from node property {}", e);
        }
        return mimeType;
    }
}
