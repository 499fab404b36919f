/*
 * Moves a user name kept in guideslastModifiedBy on an asset's jcr:content into
 * jcr:lastModifiedBy. It writes the name to jcr:content and, when present, to the original
 * rendition's jcr:content, then deletes the source property. Nothing happens if either the
 * jcr:content node or that property is missing.
 */
package com.adobe.fmdita.postprocess;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of post process utility methods
 *
 */
@Component(service = {PostProcessUtils.class}, property = {
        "service.description=Post process utility methods",
        "service.vendor=Adobe" })
public class PostProcessUtils {
    private static final Logger LOG = LoggerFactory.getLogger(PostProcessUtils.class);

    public void setLastModifiedByOnNode(Session session, String assetPath, boolean saveSession) throws RepositoryException {
        // Set attribute from guideslastModifiedBy as jcr:lastModifiedBy
        String assetJcrContentPath = new StringBuilder().append(assetPath).append("/")
                .append("jcr:content").toString();

        if (session.nodeExists(assetJcrContentPath)) {
            if (session.getNode(assetJcrContentPath).hasProperty("guideslastModifiedBy")) {
                String guidesLastModifiedBy = session.getNode(assetJcrContentPath).getProperty("guideslastModifiedBy").getString();
                LOG.info("Overwriting jcr:lastModifiedBy on node : {} with username : {}", assetPath, guidesLastModifiedBy);
                session.getNode(assetJcrContentPath).setProperty("jcr:lastModifiedBy", guidesLastModifiedBy);
                // The original rendition is updated only when its content node exists; without it,
                // only the asset's jcr:content gets the name.
                if (session.nodeExists(assetPath + "/jcr:content/renditions/original/jcr:content")) {
                    session.getNode(assetPath + "/jcr:content/renditions/original/jcr:content").setProperty("jcr:lastModifiedBy", guidesLastModifiedBy);
                }
                // Removing the source property means a second call finds nothing to copy and
                // changes nothing.
                session.getNode(assetJcrContentPath).getProperty("guideslastModifiedBy").remove();
                // When saveSession is false, the caller must save the session for these changes to
                // persist.
                if (saveSession) {
                    session.save();
                }
            }
        }
    }
}
