/*
 * Holds a folder profile's settings: id, name, paths, user group, conditional attributes, topic,
 * map and PDF templates, schematron files and settings, and translation config, all in mutable
 * fields with plain accessors. The static fromId and fromName methods scan the children of
 * /var/dxml/folderprofiles for a node whose id or name property matches, and build the profile
 * through FolderProfileService.getFolderProfileByNode. getDeclaredUsers resolves the group id
 * through a UserManager. The lookups log repository errors and return null or a partial or empty
 * set rather than throwing. Getters hand back the stored list and map objects themselves, so
 * callers share them.
 */
package com.adobe.fmdita.folderprofiles;

import com.adobe.fmdita.profiles.conditionalattributes.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderProfile {

    protected static final Logger LOG = LoggerFactory.getLogger(FolderProfile.class);


	public static final String GLOBAL_ID = "global-profile";
	public static final String GLOBAL_NAME = "Global Profile";
	public List<String> getSchematronFiles() {
		return schematronFiles;
	}

	public void setSchematronFiles(List<String> schematronFiles) {
		this.schematronFiles = schematronFiles;
	}

	public HashMap<String, Boolean> getSchematronSettings() {
		return schematronSettings;
	}

	public void setSchematronSettings(HashMap<String, Boolean> schematronSettings) {
		this.schematronSettings = schematronSettings;
	}

	public HashMap<String, Object> getTranslationConfig() {
		return translationConfig;
	}

	public void setTranslationConfig(HashMap<String, Object> translationConfig) {
		this.translationConfig = translationConfig;
	}

    /**
     * Every field starts as null until a setter, addPath or the service that builds the profile
     * fills it.
     */
    protected String id          = null;
    protected String name        = null;
    protected List<String> paths = null;
    protected String groupId     = null;
	protected List<Attribute> conditionalProfiles;
	protected List<String> topicTemplates;
	protected List<String> mapTemplates;
	protected List<String> pdfTemplates;
	protected List<String> schematronFiles;
	protected HashMap<String, Boolean> schematronSettings;
	protected HashMap<String, Object> translationConfig;
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public List<String> getPaths() {
        return paths;
    }

    /**
     * Returns the first stored path, or null when the list is null or empty. For example, paths
     * ["/a", "/b"] give "/a".
     */
    public String getPath(){
        if (paths == null){
            return null;
        }
        else if (paths.size() > 0) {
            return paths.get(0);
        }
        else{
            return null;
        }
    }
    
    public void setPaths(List<String> paths) {
        this.paths = paths;
    }
    
    /**
     * Appends to whatever list is already stored, so a list passed to setPaths is changed in
     * place. A null list is replaced by a new ArrayList first.
     */
    public void addPath(String path) {
        if (this.paths != null) {
            this.paths.add(path);
        } else {
            this.paths = new ArrayList<String>();
            this.paths.add(path);
        }
    }
        
    public String getGroupId() {
        return groupId;
    }
    
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

	public List<Attribute> getConditionalProfiles() {
		return conditionalProfiles;
	}

	public void setConditionalProfiles(List<Attribute> conditionalProfiles) {
		this.conditionalProfiles = conditionalProfiles;
	}

    /**
     * Returns null when session or id is null, when the root node is missing, or when no child
     * matches. The scan is linear, and the first match in iteration order wins if ids repeat. An
     * error reading one child is logged and the scan moves on.
     */
    public static FolderProfile fromId(Session session, String id) {
            if (session != null && id != null) {
                try {
                    if (session.nodeExists("/var/dxml/folderprofiles")) {
                        Node rootNode = session.getNode("/var/dxml/folderprofiles");
                        NodeIterator nodeIter = rootNode.getNodes();
                        Node profileNode = null;
                        Node curNode;
                        while (nodeIter.hasNext()) {
                            curNode = nodeIter.nextNode();
                            try {
                                if (curNode.hasProperty("id") && curNode.getProperty("id").getString().equals(id)) {
                                    profileNode = curNode;
                                    break;
                                }
                            } catch(RepositoryException e) {
                                LOG.warn("Error: ",e);
                            }
                        }

                        if (profileNode != null) {
                            return FolderProfileService.getFolderProfileByNode(profileNode);
                        }
                    }
                } catch(RepositoryException e) {
                    LOG.warn("Error: ",e);
                }

            }
            return null;
    }

	/**
	 * Works like fromId but compares the name property, using exact, case-sensitive equals.
	 */
	public static FolderProfile fromName(Session session, String profileName) {
		if (session != null && profileName != null) {
			try {
				if (session.nodeExists("/var/dxml/folderprofiles")) {
					Node rootNode = session.getNode("/var/dxml/folderprofiles");
					NodeIterator nodeIter = rootNode.getNodes();
					Node profileNode = null;
					Node curNode;
					while (nodeIter.hasNext()) {
						curNode = nodeIter.nextNode();
						try {
							if (curNode.hasProperty("name") && curNode.getProperty("name").getString().equals(profileName)) {
								profileNode = curNode;
								break;
							}
						} catch(RepositoryException e) {
                            LOG.warn("Error: ",e);
						}
					}

					if (profileNode != null) {
						return FolderProfileService.getFolderProfileByNode(profileNode);
					}
				}
			} catch(RepositoryException e) {
                LOG.warn("Error: ",e);
			}

		}
		return null;
	}

	/**
	 * Collects only the group's declared, direct members, which may include groups. A null
	 * groupId, or an authorizable that is a user or missing, gives an empty set. If a repository
	 * error occurs midway, the members collected so far are returned.
	 */
	public Set<Authorizable> getDeclaredUsers(UserManager userManager) {
		Set<Authorizable> users = new HashSet<Authorizable>();
    	String groupId = this.getGroupId();

		try {
			if (groupId != null) {
				Authorizable groupAuth = userManager.getAuthorizable(groupId);
				if (groupAuth instanceof Group) {
					Group group = (Group)groupAuth;
					Iterator<Authorizable> members = group.getDeclaredMembers();
					while (members.hasNext()) {
						Authorizable user = members.next();
						users.add(user);
					}
				}
			}
		} catch(RepositoryException e) {
            LOG.warn("Error: ",e);
		}

		return users;
	}

	/**
	 * The template accessors store and return the same list object, with no copying or null
	 * handling.
	 */
	public List<String> getTopicTemplates() { return topicTemplates; }
	public void setTopicTemplates(List<String> templates) { topicTemplates = templates; }
	public List<String> getMapTemplates() { return mapTemplates; }
	public void setMapTemplates(List<String> templates) { mapTemplates = templates; }
	public List<String> getPdfTemplates() { return pdfTemplates; }
	public void setPdfTemplates(List<String> templates) { pdfTemplates = templates; }
}
