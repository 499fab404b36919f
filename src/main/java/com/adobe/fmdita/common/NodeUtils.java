package com.adobe.fmdita.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository helpers for DAM assets, folders and files. A boolean "save" argument saves the
 * session after the change.
 */
public class NodeUtils {

    private static final Logger log = LoggerFactory.getLogger(NodeUtils.class);

    private static final String FOLDER = "sling:OrderedFolder";
    private static final String RENDITION = "/jcr:content/renditions/original/jcr:content";

    /** Flag on an asset's jcr:content: the document id of the new file waits for post-processing. */
    private static final String DOC_ID_UPDATE = "dxmlDocIdUpdate";

    /** The folder name under the parent, created if it is not there. */
    public static Node CreateFolder(Session session, String parentPath, String name, boolean save) throws RepositoryException {
        Node folder = JcrUtils.getOrAddNode(session.getNode(parentPath), name, FOLDER);
        saveIf(session, save);
        return folder;
    }

    /** The folder at the path, created with every missing folder above it. */
    public static Node PrepareFolders(Session session, String path, boolean save) throws RepositoryException {
        Node folder = JcrUtils.getOrCreateByPath(path, FOLDER, session);
        saveIf(session, save);
        return folder;
    }

    /** The root and the folders from it down to the target, created where missing. */
    public static Node PrepareTargetHierarchy(Session session, String rootPath, String targetPath, boolean save)
            throws RepositoryException {
        Node node = JcrUtils.getOrCreateByPath(rootPath, FOLDER, session);
        if (PathUtils.isDescendant(targetPath, rootPath)) {
            for (String name : MiscUtils.split(targetPath.substring(rootPath.length()), "/")) {
                if (!name.isEmpty()) {
                    node = JcrUtils.getOrAddNode(node, name, FOLDER);
                }
            }
        } else {
            node = JcrUtils.getOrCreateByPath(targetPath, FOLDER, session);
        }
        saveIf(session, save);
        return node;
    }

    /** Writes the text as the file at the path (nt:file), creating its folders. */
    public static Node createNTFile(Session session, String path, String content, boolean save) throws RepositoryException {
        String name = PathUtils.getNodeName(path);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        Node file = JcrUtils.putFile(PrepareFolders(session, PathUtils.getNodeParentPath(path), false), name,
                mimeType == null ? "text/plain" : mimeType,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        saveIf(session, save);
        return file;
    }

    /** The path itself when nothing is there, else the first free "name_N.ext" beside it. */
    public static String getUniqueFileName(String path, Session session) throws RepositoryException {
        String parentPath = PathUtils.getNodeParentPath(path);
        if (!session.nodeExists(path) || !session.nodeExists(parentPath)) {
            return path;
        }
        return PathUtils.appendPath(parentPath,
                getUniqueNodeNameWithExtension(session.getNode(parentPath), PathUtils.getNodeName(path)));
    }

    /** The name when the parent has no such child, else the first free "name_N.ext". */
    public static String getUniqueNodeNameWithExtension(Node parent, String name) throws RepositoryException {
        String base = FilenameUtils.removeExtension(name);
        String extension = name.substring(base.length());
        String candidate = name;
        for (int i = 1; parent.hasNode(candidate); i++) {
            candidate = base + "_" + i + extension;
        }
        return candidate;
    }

    /**
     * Marks a new asset made from a copied jcr:content as new: whether it is a template, and who
     * made it when.
     */
    public static void updateJcrPropertiesForNewAsset(Session session, String path, boolean isTemplate)
            throws RepositoryException {
        Node content = session.getNode(path).getNode(JcrConstants.JCR_CONTENT);
        content.setProperty("fmdita-dita-template", isTemplate);
        content.setProperty(JcrConstants.JCR_LASTMODIFIED, Calendar.getInstance());
        content.setProperty("jcr:lastModifiedBy", session.getUserID());
    }

    /** Marks the asset's document id for update by the next post-processing. */
    public static void enableDocIdUpdate(String path, Session session, boolean save) throws RepositoryException {
        session.getNode(path).getNode(JcrConstants.JCR_CONTENT).setProperty(DOC_ID_UPDATE, Status.PENDING.getValue());
        saveIf(session, save);
    }

    /** Creates or updates the DAM asset with this file, marked for a document id update. */
    public static void createAssetWithIdUpdateEnabled(String path, InputStream content, String mimeType, boolean save,
                                                      ResourceResolver resolver) throws RepositoryException {
        resolver.adaptTo(com.day.cq.dam.api.AssetManager.class).createAsset(path, content, mimeType, false);
        enableDocIdUpdate(path, resolver.adaptTo(Session.class), save);
    }

    /** PENDING while the asset's document id waits for its update, else COMPLETED. */
    public static Status getDocIdUpdateStatus(Node jcrContent) throws RepositoryException {
        return jcrContent.hasProperty(DOC_ID_UPDATE)
                && Status.PENDING.getValue().equals(jcrContent.getProperty(DOC_ID_UPDATE).getString())
                ? Status.PENDING : Status.COMPLETED;
    }

    public static void completeDocIdUpdate(Node jcrContent) throws RepositoryException {
        jcrContent.setProperty(DOC_ID_UPDATE, Status.COMPLETED.getValue());
    }

    /** The string value of a property; the default when the node or the property is not there. */
    public static String getStringProperty(Node node, String name, String defaultValue) {
        try {
            if (node != null && node.hasProperty(name)) {
                return node.getProperty(name).getString();
            }
        } catch (RepositoryException e) {
            log.warn("Unable to read property {}", name, e);
        }
        return defaultValue;
    }

    /** The property, or null when it is not there. */
    public static Property getNodeProperty(Node node, String name) {
        try {
            return node.hasProperty(name) ? node.getProperty(name) : null;
        } catch (RepositoryException e) {
            log.warn("Unable to read property {}", name, e);
            return null;
        }
    }

    public static void removePropertyIfExists(Node node, String name) throws RepositoryException {
        if (node.hasProperty(name)) {
            node.getProperty(name).remove();
        }
    }

    /** The binary of a file node (its jcr:content/jcr:data) or of a resource node (its jcr:data). */
    public static InputStream getJcrData(Node node) throws RepositoryException {
        Node resource = node.hasNode(JcrConstants.JCR_CONTENT) ? node.getNode(JcrConstants.JCR_CONTENT) : node;
        return resource.getProperty(JcrConstants.JCR_DATA).getBinary().getStream();
    }

    /** Who last changed the asset's original file; "" when that is not recorded. */
    public static String getLastModifiedUser(Session session, String assetPath) {
        try {
            String rendition = assetPath + RENDITION;
            if (session.nodeExists(rendition)) {
                return getStringProperty(session.getNode(rendition), "jcr:lastModifiedBy", "");
            }
        } catch (RepositoryException e) {
            log.warn("Unable to read last modifier of {}", assetPath, e);
        }
        return "";
    }

    /** The version with this label, or null. */
    public static Version getNodeForWhichlabelExistsInNodeHistory(VersionHistory history, String label) {
        try {
            return history.hasVersionLabel(label) ? history.getVersionByLabel(label) : null;
        } catch (RepositoryException e) {
            log.warn("Unable to read version labelled {}", label, e);
            return null;
        }
    }

    /** Creates the first version (1.0) of an uploaded asset; the user is the one it is made for. */
    public static void handlePostProcessCreateVersion(Session session, ResourceResolver resolver, String path, String user)
            throws RepositoryException {
        Version version = session.getWorkspace().getVersionManager().checkpoint(path);
        log.debug("Created version {} of {} for {}", version.getName(), path, user);
    }

    /** Whether the session may check files in and out at the path: version management and changing properties. */
    public static boolean hasCheckinCheckoutPermission(String path, AccessControlManager acm) throws RepositoryException {
        return acm.hasPrivileges(path, new Privilege[] {
                acm.privilegeFromName(Privilege.JCR_VERSION_MANAGEMENT),
                acm.privilegeFromName(Privilege.JCR_MODIFY_PROPERTIES)});
    }

    /** True for a resource without content of its own (jcr:content), such as a folder or a collection. */
    public static boolean nodeIsCollection(Resource resource) {
        return resource.getChild(JcrConstants.JCR_CONTENT) == null;
    }

    private static void saveIf(Session session, boolean save) throws RepositoryException {
        if (save) {
            session.save();
        }
    }
}
