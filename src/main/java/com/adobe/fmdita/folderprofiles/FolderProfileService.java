package com.adobe.fmdita.folderprofiles;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.profiles.ProfileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Folder profiles: the nodes under /var/dxml/folderprofiles, named by their id, each covering the
 * folders of its paths. The global profile covers everything else.
 */
public class FolderProfileService {

    static final String ROOT = "/var/dxml/folderprofiles";

    /**
     * The profile of a node: its properties id, name, paths, groupId, topicTemplates, mapTemplates,
     * pdfTemplates and schematronFiles.
     */
    public static FolderProfile getFolderProfileByNode(Node node) throws RepositoryException {
        FolderProfile profile = new FolderProfile();
        profile.setId(node.hasProperty("id") ? node.getProperty("id").getString() : node.getName());
        profile.setName(node.hasProperty("name") ? node.getProperty("name").getString() : null);
        profile.setGroupId(node.hasProperty("groupId") ? node.getProperty("groupId").getString() : null);
        profile.setPaths(list(node, "paths"));
        profile.setTopicTemplates(list(node, "topicTemplates"));
        profile.setMapTemplates(list(node, "mapTemplates"));
        profile.setPdfTemplates(list(node, "pdfTemplates"));
        profile.setSchematronFiles(list(node, "schematronFiles"));
        return profile;
    }

    /**
     * The profile, other than the global one, whose path is the closest folder above the path; null
     * when none covers it.
     */
    public static FolderProfile getProfileByPath(String path, Session session) throws RepositoryException {
        FolderProfile found = null;
        int foundLength = -1;
        if (session.nodeExists(ROOT)) {
            for (NodeIterator it = session.getNode(ROOT).getNodes(); it.hasNext();) {
                FolderProfile profile = getFolderProfileByNode(it.nextNode());
                if (FolderProfile.GLOBAL_ID.equals(profile.getId()) || profile.getPaths() == null) {
                    continue;
                }
                for (String folder : profile.getPaths()) {
                    if (PathUtils.isDescendant(path, folder) && folder.length() > foundLength) {
                        found = profile;
                        foundLength = folder.length();
                    }
                }
            }
        }
        return found;
    }

    /**
     * The global profile: its node when there is one, else the built-in one for /content/dam.
     */
    public static FolderProfile getGlobalProfile(Session session) throws RepositoryException {
        String path = ROOT + "/" + FolderProfile.GLOBAL_ID;
        if (session.nodeExists(path)) {
            return getFolderProfileByNode(session.getNode(path));
        }
        FolderProfile profile = new FolderProfile();
        profile.setId(FolderProfile.GLOBAL_ID);
        profile.setName(FolderProfile.GLOBAL_NAME);
        profile.addPath("/content/dam");
        return profile;
    }

    private static List<String> list(Node node, String name) throws RepositoryException {
        if (!node.hasProperty(name)) {
            return null;
        }
        if (!node.getProperty(name).isMultiple()) {
            return new ArrayList<>(Arrays.asList(node.getProperty(name).getString()));
        }
        return new ArrayList<>(Arrays.asList(ProfileUtils.convertToArray(node.getProperty(name).getValues())));
    }
}
