package com.adobe.fmdita.common;

import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.exception.UUIDExistsException;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * Repository look-ups of the bundle for its callers, made with the service user.
 */
@Component(immediate = true)
@Service(DxmlUtilityService.class)
public class DxmlUtilityService {

    @Reference
    private ResourceResolverFactory resolverFactory;

    /**
     * The path of the file with this UUID ("GUID-x" or "GUID-x.dita"); null when none has it. Out
     * of UUID mode, the input itself.
     */
    public String getPathFromUUID(String uuid) throws LoginException {
        try (ResourceResolver resolver = resolverFactory.getServiceResourceResolver(UtilConstants.serviceUserParams)) {
            return UuidUtils.getPathFromUUID(uuid, resolver.adaptTo(Session.class));
        }
    }

    /** The UUID link (with the file's extension) of the file at the path; out of UUID mode, the path. */
    public String getUUIDWithExtension(String path, Session session) {
        return UuidUtils.getUUIDWithExtension(path, session);
    }

    /** A new map at parentPath/name from the map template, titled title; see MapUtilities. */
    public String createMapWithoutDependencies(String name, String title, String parentPath, String templatePath, Session session,
                                               ResourceResolver resolver, boolean bCreateUniqueName)
            throws ApplicationException, UUIDExistsException {
        return MapUtilities.createMapWithoutDependencies(name, title, parentPath, templatePath, session, resolver, bCreateUniqueName);
    }

    /**
     * Walks the maps that the filter takes, from the map, along their links: the visitor gets each
     * such map with each file it links to (absolute repository paths), or with null when it links
     * to none. Each map is walked once.
     */
    public void getdependencies(NodeFilter filter, NodeVisitor visitor, Node map) throws RepositoryException {
        Session session = map.getSession();
        ProfileCache cache = new ProfileCache();
        LinkedList<String> queue = new LinkedList<>();
        Set<String> seen = new HashSet<>();
        queue.add(map.getPath());
        seen.add(map.getPath());
        while (!queue.isEmpty()) {
            String path = queue.poll();
            if (!filter.accept(session, path)) {
                continue;
            }
            Set<String> children = new LinkedHashSet<>();
            Set<String> links = LinkManager.getResolvedForwardRefs(session.getNode(path), new HashMap<>(), cache, true);
            if (links != null) {
                for (String link : links) {
                    children.add(PathUtils.getURLWithoutBookmark(link));
                }
            }
            if (children.isEmpty()) {
                visitor.visit(session, path, null);
            }
            for (String child : children) {
                visitor.visit(session, path, child);
                if (seen.add(child)) {
                    queue.add(child);
                }
            }
        }
    }
}
