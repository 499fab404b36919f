/*
 * Manages a per-file edit lock kept as the cq:drivelock property on each file's jcr:content node,
 * which holds the user ID of the lock holder, and sets labels in a node's version history. Lock,
 * status and unlock calls each take an array of paths, resolve each one through ReferenceFactory,
 * and return one JSON object keyed by the input path with a status entry per file. Lock and unlock
 * first require check-in/check-out permission and save the session once per changed file. Status
 * checks read the property without changing it.
 */
package com.adobe.fmdita.versioncontrol;

import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.ReferenceFactory;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.security.AccessControlManager;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionControlManager {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Read from and written to the jcr:content child, never the file node itself; its value is the
     * user ID of the lock holder.
     */
    public static final String LOCK_PROPERTY = "cq:drivelock";
    public static final String STATUS_KEY = "status";
    public static final String OWNER_KEY = "owner";
    public static final String CURRENTUSER_KEY = "currentuser";
    public static final String ISOWNER_KEY = "isOwner";
    public static final String FAILURE_VALUE = "failure";
    public static final String ERROR_VALUE = "error";
    public static final String SUCCESS_VALUE = "success";
    public static final String LOCKED_VALUE = "locked";
    public static final String UNLOCKED_VALUE = "unlocked";
    public static final String YES_VALUE = "yes";
    public static final String NO_VALUE = "no";


    /**
     * With lockFile false nothing is written, so the call only reports whether the current user
     * could take the lock. An unlocked file or one already held by the same user gives success;
     * exact, case-sensitive user ID matching decides the second case.
     */
    public JSONObject lockFile(Session session, String[] resources, boolean lockFile)
            throws ApplicationException {
        JSONObject jsonObj = null;
        try {
            final AccessControlManager acm = session.getAccessControlManager();
            jsonObj = new JSONObject("{}");

            for (String resource : resources) {
                JSONObject lockProps = new JSONObject("{}");
                // Failure is the default, so the permission-denied branch only needs to add the
                // error text.
                lockProps.put(STATUS_KEY, FAILURE_VALUE);

                // A null node here makes getPath throw outside the inner catch. The outer catch
                // then turns it into ApplicationException and drops the results gathered for
                // earlier paths.
                Node fileNode = ReferenceFactory.getInstance().getReference(null, resource).getNode(session);

                if (NodeUtils.hasCheckinCheckoutPermission(fileNode.getPath(), acm)) {
                    try {
                        String currentUser = session.getUserID();

                        Node jcrNode = fileNode.getNode("jcr:content");
                        NodeHolder lockNode = new NodeHolder(jcrNode);
                        if (!lockNode.hasProperty(LOCK_PROPERTY)) {
                            if (lockFile) {
                                lockNode.setProperty(LOCK_PROPERTY, currentUser);
                                // Saving per file means files locked before a later failure stay
                                // locked.
                                session.save();
                            }
                            lockProps.put(STATUS_KEY, SUCCESS_VALUE);
                        } else {
                            String lockedUser = lockNode.getString(LOCK_PROPERTY);
                            if (lockedUser.equals(currentUser)) {
                                lockProps.put(STATUS_KEY, SUCCESS_VALUE);
                            } else {
                                lockProps.put(STATUS_KEY, FAILURE_VALUE);
                                lockProps.put("error", "Locked by " + lockedUser);
                            }
                        }

                    } catch (RepositoryException e) {
                        lockProps.put(STATUS_KEY, FAILURE_VALUE);
                        lockProps.put("error", "Server Error");
                        logger.warn("Error: ", e);
                    }
                } else {
                    lockProps.put("error", "Permission Error");
                }
                jsonObj.put(resource, lockProps);
            }
        } catch (Exception e) {
            throw new ApplicationException("Failed to lock file", e);
        }
        return jsonObj;
    }

    /**
     * Unlike lockFile, any failure for one path only marks that path as error, so the call returns
     * a result for every path. The resolver is used to reject paths with no resource or that are
     * collections, which have no lock to report.
     */
    public JSONObject getLockStatus(final Session session, final String[] filePaths,
                                    final ResourceResolver resolver) throws ApplicationException {

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject("{}");

            for (String topicPath : filePaths) {
                JSONObject lockProps = new JSONObject("{}");
                try {
                    Node fileNode = ReferenceFactory.getInstance().getReference(null, topicPath).getNode(session);
                    if (fileNode == null) {
                        // Thrown so the per-path catch records error status instead of hitting a
                        // null dereference.
                        throw new RepositoryException("Invalid path node is not present");
                    }

                    Resource res = resolver.getResource(fileNode.getPath());
                    if (res == null || NodeUtils.nodeIsCollection(res)) {
                        logger.info("locstatus:no jcr:content in the node or node is null {}", fileNode.getPath());
                        lockProps.put(STATUS_KEY, ERROR_VALUE);
                    } else {
                        Node jcrNode = fileNode.getNode("jcr:content");

                        boolean isLocked = jcrNode.hasProperty(LOCK_PROPERTY);
                        lockProps.put(STATUS_KEY, isLocked ? LOCKED_VALUE : UNLOCKED_VALUE);
                        // Resolves the node a second time; owner is the empty string when the file
                        // is unlocked.
                        String lockOwner = VersionControlManager.getLockOwner(topicPath, session);
                        lockProps.put(OWNER_KEY, lockOwner);

                        String currentUser = session.getUserID();
                        lockProps.put(CURRENTUSER_KEY, currentUser);
                        // This comparison ignores case, while lockFile compares owners exactly. An
                        // unlocked file gives owner "" and so normally isOwner "no".
                        lockProps.put(ISOWNER_KEY, (lockOwner.equalsIgnoreCase(currentUser)) ? YES_VALUE : NO_VALUE);

                    }
                } catch (Exception e) {
                    lockProps.put(STATUS_KEY, ERROR_VALUE);
                    logger.info( e.getMessage());
                }
                jsonObj.put(topicPath, lockProps);
            }
        } catch (Exception e) {
            // Wraps only failures outside the per-path handling, such as building the JSON
            // objects.
            throw new ApplicationException ("Failed to unlock file", e);
        }
        return jsonObj;
    }

    /**
     * A non-null version labels just the version with that exact name, and nothing happens if no
     * version matches. A null version labels every version with no successors. Because moveLabel
     * is true, the label is taken off any version that already had it. With two leaf versions 1.2
     * and 1.1.1, the label ends on whichever comes last in the iteration.
     */
    public void setVersionlabel(Session session, String path, String version, String label)
            throws RepositoryException {

        final VersionManager versionManager = session.getWorkspace().getVersionManager();
        final VersionHistory versionHistory = versionManager.getVersionHistory(path);
        final VersionIterator versionIterator = versionHistory.getAllVersions();
        while (versionIterator.hasNext()) {
            Version ver = versionIterator.nextVersion();
            final String versionName = ver.getName();

            if (version != null && versionName.equals(version)) {
                versionHistory.addVersionLabel(versionName, label, true);
            } else if (version == null) {
                if (ver.getSuccessors().length == 0 ) {
                    versionHistory.addVersionLabel(versionName, label, true);
                }
            }
        }
    }

    /**
     * All of create, modify and delete must be granted; the loop stops at the first one that is
     * missing.
     */
    private static boolean hasWritePermission(String path, AccessControlManager acm) throws RepositoryException {
        String[] permissionsRequired = new String[]{"create", "modify", "delete"};
        for (String permission : permissionsRequired) {
            if (!ACLUtils.getPermission(path, permission, acm)) {
                return false;
            }

        }
        return true;
    }

    /**
     * Throws if jcr:content is absent, and returns "" rather than null when there is no lock.
     */
    public static String getLockOwner(String path, Session session) throws RepositoryException {
        Node fileNode = ReferenceFactory.getInstance().getReference(null, path).getNode(session);
        Node jcrNode = fileNode.getNode("jcr:content");

        return jcrNode.hasProperty(LOCK_PROPERTY) ? jcrNode.getProperty(LOCK_PROPERTY).getValue().toString() : "";
    }


    /**
     * Runs the full unlock with the override off, so only the owner or an admin can unlock.
     */
    public JSONObject unlockFile(Session session, String[] filePaths, ResourceResolver resolver)
            throws RepositoryException, JSONException {
        return unlockFile(session, filePaths, resolver, false);
    }

    /**
     * Checks the permission of the user to decide whether unlock is allowed or not
     * @param jcrNode                          Node to check the properties.
     * @param userManager                      UserManager object
     * @param overrideCheck                    Flag to check for Admin override Owner check.
     * @param userID UserID of the current user.
     * @return true if the user can unlock the file, false otherwise.
     * @throws RepositoryException             JCR Repository Exception
     */
    private boolean isAllowedToUnlockFile(final Node jcrNode, final UserManager userManager, final boolean overrideCheck, final String userID)
            throws RepositoryException {
        // Case-insensitive match against the lock holder; callers must first check that the
        // property exists, since getProperty throws otherwise.
        Boolean isOwner = jcrNode.getProperty(LOCK_PROPERTY).getValue().toString().equalsIgnoreCase(userID);

        // Unlock is allowed if any one of these holds: the user owns the lock, the user is an
        // admin, or the override flag is set.
        if(!isOwner && !ACLUtils.isAdmin(userManager.getAuthorizable(userID), userManager) && !overrideCheck ) {
            return false;
        }
        return true;

    }


    /**
     * Unlocks a document
     * 
     * @param session Repository Session object
     * @param filePaths Relative topic paths in the document
     * @param resolver Resource Resolver object
     * @param overrideAdminOwnerCheckForTemplate flag to override check of user in acl has admin
     *            rights
     * @return Return object containing success status of unlock of all participating topics in a
     *         document
     * @throws RepositoryException JCR Repository Exception
     * @throws JSONException JSON Exception
     */
    public JSONObject unlockFile(final Session session, final String[] filePaths, final ResourceResolver resolver,
                                 final boolean overrideAdminOwnerCheckForTemplate)
            throws RepositoryException, JSONException {
        AccessControlManager acm = session.getAccessControlManager();
        UserManager userManager = resolver.adaptTo(UserManager.class);

        JSONObject jsonObj = new JSONObject("{}");

        for (String filePath : filePaths) {
            JSONObject lockProps = new JSONObject("{}");
            Node fileNode = ReferenceFactory.getInstance().getReference(null, filePath).getNode(session);

            // Stays failure for a file that was never locked, for a user who is not allowed, and
            // when permission is missing; only an actual removal reports success.
            lockProps.put(STATUS_KEY, FAILURE_VALUE);

            // Without permission no error text is added, unlike lockFile's "Permission Error".
            if (NodeUtils.hasCheckinCheckoutPermission(fileNode.getPath(), acm)) {
                try {
                    Node jcrNode = fileNode.getNode("jcr:content");

                    if (jcrNode.hasProperty(LOCK_PROPERTY)) {
                        Property lockProperty = jcrNode.getProperty(LOCK_PROPERTY);

                        if (isAllowedToUnlockFile(jcrNode, userManager, overrideAdminOwnerCheckForTemplate, session.getUserID())) {
                            lockProperty.remove();
                            lockProps.put(STATUS_KEY, SUCCESS_VALUE);
                        }
                        // Saves even when the removal was refused, which then persists nothing
                        // new.
                        session.save();
                    }

                } catch (RepositoryException e) {
                    lockProps.put(STATUS_KEY, FAILURE_VALUE);
                    logger.warn("Error: ", e);
                }
            }
            jsonObj.put(filePath, lockProps);
        }
        return jsonObj;
    }

    /**
     * Only modify is required here, while hasWritePermission also requires create and delete.
     */
    public boolean hasEditPermission(String path, AccessControlManager acm) throws RepositoryException {
        String[] permissionsRequired = new String[]{"modify"};
        for (String permission : permissionsRequired) {
            if (!ACLUtils.getPermission(path, permission, acm)) {
                return false;
            }

        }
        return true;
    }
}
