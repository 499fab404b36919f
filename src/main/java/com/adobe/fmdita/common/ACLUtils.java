package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;

public class ACLUtils {

    /**
     * Whether the session of the access control manager may create (add child nodes), modify
     * (properties) or delete (remove) at the path. Any other permission name gives false.
     */
    public static boolean getPermission(String path, String permission, AccessControlManager acm)
            throws RepositoryException {
        String privilege;
        switch (permission) {
            case "create":
                privilege = Privilege.JCR_ADD_CHILD_NODES;
                break;
            case "modify":
                privilege = Privilege.JCR_MODIFY_PROPERTIES;
                break;
            case "delete":
                privilege = Privilege.JCR_REMOVE_NODE;
                break;
            default:
                return false;
        }
        return acm.hasPrivileges(path, new Privilege[] {acm.privilegeFromName(privilege)});
    }

    /** True for the administrator and for members of the administrators group. */
    public static boolean isAdmin(Authorizable authorizable, UserManager userManager) throws RepositoryException {
        if (authorizable == null) {
            return false;
        }
        if (!authorizable.isGroup() && ((User) authorizable).isAdmin()) {
            return true;
        }
        Authorizable administrators = userManager.getAuthorizable("administrators");
        return administrators != null && administrators.isGroup()
                && ((Group) administrators).isMember(authorizable);
    }
}
