/*
 * Stores path-resolution data (parent map ID, topic UUID, preset) as properties on repository
 * nodes and later turns a link's data attributes back into a path. Page nodes get the three values
 * plus a page flag, and link nodes get either all three or the UUID alone. resolveLink reads the
 * matching data-mapid, data-uuid and data-preset attributes and asks the bound GenerationDataStore
 * for the path. isAEMDocxPage reads the flag from the jcr:content child of the node it is given,
 * so the flag counts only when it was written to that child.
 */
package com.adobe.fmdita.output;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.UuidUtils;
import com.day.cq.commons.jcr.JcrUtil;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Properties({
    @Property(name = "service.description", value = "Cross-map linking resolution utility"),
    @Property(name = "service.vendor", value = "Adobe"),
    @Property(name = "process.label", value = "Cross-Map Linking Utility")
})
@Service(SiteNodeUtils.class)
public class SiteNodeUtils {


    private static final Logger log = LoggerFactory.getLogger(SiteNodeUtils.class);

    // Set by bindDataStore and cleared by unbindDataStore; resolveLink calls it directly, so it
    // must be bound first.
    @Reference
    GenerationDataStore dataStore;

    // Page nodes and link nodes use the same property names.
    public static final String PARENT_MAP_PROP = "mapID";
    public static final String AEMDOCX_PAGE_FLAG = "aemdocxpage";
    public static final String TOPIC_ID_PROP = "uuid";
    public static final String CONTEXT_ID_PROP = "preset";
    public static final String SCOPE = "scope";

    public void setPathDataInPage(Node topicNode, String mapID, String topicUUID, String contextID) throws RepositoryException {
        JcrUtil.setProperty(topicNode, PARENT_MAP_PROP, mapID);
        JcrUtil.setProperty(topicNode, TOPIC_ID_PROP, topicUUID);
        JcrUtil.setProperty(topicNode, CONTEXT_ID_PROP, contextID);
        // Stored as the string "true", but isAEMDocxPage only checks that the property exists, not
        // its value.
        JcrUtil.setProperty(topicNode, AEMDOCX_PAGE_FLAG, "true");
    }

    // Any failure, such as a missing jcr:content child, gives false instead of an exception.
    public boolean isAEMDocxPage(Node topicNode) {
        try {
            Node metaNode = getMetaNode(topicNode);
            return metaNode.hasProperty(AEMDOCX_PAGE_FLAG);
        } catch (Exception e) {
            return false;
        }
    }

    public void setPathInLinkNodes(Node linkNode, PublishReference reference) throws RepositoryException {

        log.debug("Setting link node propeties for path resolution for :: '{}' and contextID:: '{}'", reference.getReferenceID(), reference.getContextID());

        JcrUtil.setProperty(linkNode, PARENT_MAP_PROP, reference.getMapID());
        JcrUtil.setProperty(linkNode, TOPIC_ID_PROP, reference.getReferenceID());
        JcrUtil.setProperty(linkNode, CONTEXT_ID_PROP, reference.getContextID());
    }

    // Writes only the UUID and leaves any existing mapID and preset properties on the node
    // unchanged.
    public void setPathInLinkNodes(Node linkNode, String topicUUID) throws RepositoryException {

        log.debug("Setting link node propeties for path resolution for :: '{}'", topicUUID);

        JcrUtil.setProperty(linkNode, TOPIC_ID_PROP, topicUUID);
    }

    Node getMetaNode(Node topicNode) throws RepositoryException {
        return topicNode.getNode("jcr:content");
    }

    // Missing attributes default to "". For example, a map holding only data-uuid "u1" skips the
    // map/preset lookup and calls resolvePath(session, "u1"). If that result is blank, the name of
    // the node found for u1 is used. Only RepositoryException is caught, which gives null; other
    // exceptions propagate.
    public String resolveLink(Session session, Map<String, String> properties) {

        String parentMap = properties.getOrDefault("data-mapid", "");
        String topicUUID = properties.getOrDefault("data-uuid", "");
        String contextID = properties.getOrDefault("data-preset", "");
        try {
            String resolvedPath = null;
            // isEmpty rather than isBlank, so a preset of only spaces still selects the
            // map-and-preset lookup.
            if (!StringUtils.isEmpty(contextID)) {
                resolvedPath = dataStore.resolvePath(session, topicUUID, parentMap, contextID);
            }
            else {
                resolvedPath = dataStore.resolvePath(session, topicUUID);
            }

            // if resolved path is empty but topic uuid is present use the last part of the node path from uuid
            if (StringUtils.isBlank(resolvedPath) && StringUtils.isNotBlank(topicUUID)) {
                // Gives only the last name segment of the node path, not the full path.
                resolvedPath = PathUtils.getNodeName(UuidUtils.getPathFromUUID(topicUUID, session));
            }

            log.trace("Resolved link for :: '{}' and contextID:: '{}' and mapID:: {}", topicUUID, contextID, parentMap);

            return resolvedPath;
        } catch (RepositoryException e) {
            log.warn("Error: resolving link for topic {}", topicUUID, e);
            log.debug("Error resolving link for topic {}", topicUUID, e);
        }
        return null;
    }


    protected void bindDataStore(GenerationDataStore dataStore) {
        this.dataStore = dataStore;
    }

    protected void unbindDataStore(GenerationDataStore store) {
        // Compared by identity, so unbinding an older store after a newer one was bound keeps the
        // newer one.
        if (this.dataStore == store) {
            dataStore = null;
        }
    }


}
