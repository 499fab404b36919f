/*
 * Keeps a static, process-wide cache of states profiles loaded from /var/dxml/states, together
 * with a path trie that maps repository paths to profile ids, so the profile governing a path is
 * found by longest prefix. init rebuilds all of this from the repository. Before lookups and
 * updates, updateCacheIfInvalid compares a repository timestamp with the time the cache was built
 * and reloads through a service-user session when the cache is stale. updateProfile applies
 * create, duplicate, edit and delete to the cache, the trie and the repository together. The
 * docstate helpers read and write asset metadata and work out which states a user may move to.
 */
package com.adobe.fmdita.profiles.states;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.Trie;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.profiles.CacheValidatorByRepo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileService {

    private static final Logger log = LoggerFactory.getLogger(ProfileService.class);
	
    /**
     * Id of the profile copied from /libs when the states node has no children.
     */
    public static String DEFAULT_PROFILE_ID = "b3aad0a7-9079-e56c-1ed8-6fcababe8166";
	private static final String ADMIN_GROUP = "administrators";

    /**
     * Set to the first profile loaded by init, and replaced when an edit targets the same id.
     */
    public static Profile GLOBAL_PROFILE;
    /**
     * Time init last finished; updateCacheIfInvalid compares it with the repository timestamp to
     * decide whether the cache is stale.
     */
    private static Calendar cacheInitializedAt;
    private final static String STATES_PATH = "/var/dxml/states";
    private static final Gson gson = new Gson();
    /**
     * Keyed by profile id; LinkedHashMap keeps the load order.
     */
    private static LinkedHashMap<String, Profile> profiles;
    private static SlingRepository slingRepository;
    /**
     * Maps path segments to a JSON object that holds the owning profile's id.
     */
    private static Trie<String> trie;

    /**
     * Resets all static state first, so a reload starts from nothing. It makes sure the states
     * node exists, seeds the default profile if that node is empty, then loads each child. Each
     * profile goes through updateProfile "create", which enters its paths in the trie and rewrites
     * its node. A profile that fails to load is logged and skipped, and the cache time is set only
     * after the loop.
     */
    public static void init(String sling_home, Session session, SlingRepository repository) throws ApplicationException {
        try{
            profiles = new LinkedHashMap<>();
            GLOBAL_PROFILE = null;
            trie = new Trie<>();
            slingRepository = repository;
            // Saved before the default is seeded, because a workspace copy acts on saved content.
            Node profilesNode = JcrUtils.getOrAddNode(session.getNode("/var/dxml"), "states" );
            session.save();
            initDefaultProfile(profilesNode, session);
            NodeIterator iter = profilesNode .getNodes();
            
            while(iter.hasNext()) {
                try {
                    Node node = iter.nextNode();
                    Profile profile = new Profile();
                    profile.buildFromNode(node);
                    // Discards errors stored by earlier runs before path setup records new ones.
                    profile.clearErrors();
                    // Pick the first one as the default profile. 
                    if(ProfileService.GLOBAL_PROFILE == null) {
                        ProfileService.GLOBAL_PROFILE = profile;
                    }
                    // If a later profile claims a path an earlier one already holds, the later one
                    // takes it over through initPaths.
                    updateProfile("create", profile, session);
                } catch (Exception e) {
                    log.warn("Error: Unable to initialize profile due to",e);
                }
            }
			
            cacheInitializedAt = Calendar.getInstance();
        } catch (Exception e) {
            throw new ApplicationException("Failed to initialze profile service", e);
        }
    }

	/**
	 * synchronized so that only one thread reloads at a time. The given session is used only to
	 * read the timestamp; the reload runs on a service-user session, and a reload failure is
	 * logged rather than thrown.
	 */
	private static synchronized void updateCacheIfInvalid(Session session) throws RepositoryException {
		boolean isCacheValid = CacheValidatorByRepo.isCacheValid(session, STATES_PATH,
				"dxmlCacheLastUpdatedOn", cacheInitializedAt);
		if (isCacheValid) {
			return;
		}
		log.info("Replenishing states profile cache, last initialized at : {}", cacheInitializedAt.getTime().toString());
		try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", slingRepository, null)) {
			Session adminSession = loggedInState.getSession();
			init(UtilConstants.SLING_HOME, adminSession, slingRepository);
		} catch (Exception ex) {
			log.error("Error: Exception while re-initializing cache", ex);
		}
	}

    /**
     * Takes the deepest trie entry that is a prefix of the path's segments. Example: a profile
     * assigned to "/content/a" governs "/content/a/b/c.xml" unless a deeper path such as
     * "/content/a/b" is assigned. No match throws, while an entry without an id gives null.
     */
    public static Profile getProfileByPath(String path, Session session) throws RepositoryException {
		updateCacheIfInvalid(session);
		JSONObject obj = trie.largestPrefix(MiscUtils.split(path, "/"));
        if (obj == null) {
            throw new RepositoryException("Unable to fetch states profile for path " + path + " Please check whether a Profile has been assigned");
        }
        Profile profile = null;
        try {
            String profileId = obj.getString("id");
            profile = getProfileById(profileId);
        } catch (Exception e) {
            return profile;
        }
        
        return profile;
    }
    
    public static Profile getProfileByPath(Node node) throws RepositoryException {
        return getProfileByPath(node.getPath(), node.getSession());
    }

    /**
     * Reads the cache only, with no staleness check.
     */
    protected static Profile getProfileById(String id) {
        return profiles.get(id);
    }
    
    /**
     * Builds profiles straight from the repository, not from the cache, and returns them as a JSON
     * array; a single node that fails to build fails the whole call.
     */
    public static String getProfilesAsString(Session adminSession) throws ApplicationException {
        try{
            Node topNode = adminSession.getNode(STATES_PATH);
            NodeIterator iter = topNode.getNodes();
            List<Profile> stored = new ArrayList<>();
    
            while (iter.hasNext()) {
                Profile profile = new Profile();
                profile.buildFromNode(iter.nextNode());
                stored.add(profile);
            }
        
            return gson.toJson(stored.toArray(new Profile[stored.size()]));
        } catch (Exception e) {
            throw new ApplicationException("Failed to get profile as string", e);
        }
    }

    /**
     * Parses the JSON, refreshes the cache if it is stale, records the change time and applies the
     * change. A failure during the change is appended to the returned profile's errors. A parse or
     * cache-refresh failure becomes an ApplicationException instead.
     */
    public static synchronized String updateProfile(String mode, String json, Session session) throws ApplicationException {
        try{
            Profile profile = gson.fromJson(json, Profile.class);
			updateCacheIfInvalid(session);
            try{
                profile.clearErrors();
				// Stores the change time at STATES_PATH, which is the value updateCacheIfInvalid
				// compares against cacheInitializedAt.
				CacheValidatorByRepo.updateTimeStamp(session, STATES_PATH,
							"dxmlCacheLastUpdatedOn", Calendar.getInstance());
                updateProfile(mode, profile, session);
            } catch (Exception e) {
                profile.errors += e;
            }
            
            return gson.toJson(profile);
        } catch (Exception e) {
            throw new ApplicationException("Failed to update profile", e);
        }
    }

    /**
     * Unknown modes do nothing. Delete and edit act on the cached profile, because its paths are
     * the ones actually in the trie; if no cached profile has the id, they throw.
     */
    public static synchronized void updateProfile(String mode, Profile profile, Session session) throws ApplicationException {
        try{
            switch (mode) {
                case "create":
                case "duplicate":
                    profile.initPaths(trie, session);
                    
                    profiles.put(profile.id, profile);
                    profile.serializeToNode(session.getNode(STATES_PATH));
                    break;
                case "delete":
                {
                    Profile p = profiles.get(profile.id);
                    if (p == null) {
                        throw new ApplicationException("Profile with id " + profile.id + " not found");
                    }

                    p.clearPaths(trie, session);
                    p.removeNode(session);
                    profiles.remove(profile.id);
                    break;
                }
                case "edit":
                {
                    Profile p = profiles.get(profile.id);
                    if (p == null) {
                        throw new ApplicationException("Profile with id " + profile.id + " not found");
                    }
                    // Old paths are released before the new ones are claimed. Otherwise initPaths
                    // would find a kept path still owned by this id and strip it from the stored
                    // node.
                    p.clearPaths(trie, session);
                    profile.initPaths(trie, session);
                    profiles.put(profile.id, profile);
                    if (profile.id.equals(GLOBAL_PROFILE.id)) {
                        GLOBAL_PROFILE = profile;
                    }
                    profile.serializeToNode(session.getNode(STATES_PATH));
                    break;
                }
            }
			
        } catch (Exception e) {
            throw new ApplicationException("Failed to update profile" + e.getMessage(), e);
        }
    }

    /**
     * Seeds only when the states node has no children, copying the shipped default profile from
     * /libs under the same id.
     */
    private static void initDefaultProfile(Node profilesNode, Session session) throws ApplicationException {
        try {
            if (!profilesNode.getNodes().hasNext()) {
                session.getWorkspace().copy("/libs/fmdita/profiles/config/"+DEFAULT_PROFILE_ID,profilesNode.getPath()+"/"+DEFAULT_PROFILE_ID);
            }
        } catch (Exception e) {
            throw new ApplicationException("Failed to init default profile", e);
        }
    }

	public static void setdocstates(String paths[], String docstate, Session adminSession) throws RepositoryException {
		setdocstates(paths, docstate, adminSession, true);
	}

	/**
	 * Sets docstate on each path's jcr:content/metadata node. Passing save as false lets the
	 * caller batch this with other changes. A missing node throws and ends the loop, leaving
	 * earlier changes unsaved.
	 */
	public static void setdocstates(String paths[], String docstate, Session adminSession, boolean save) throws RepositoryException {
		for (String path : paths) {
			Node node = adminSession.getNode(path).getNode("jcr:content/metadata");
			node.setProperty("docstate", docstate);
		}
		if (save) {
			adminSession.save();
		}
	}

	/**
	 * For each path whose metadata has a docstate, reports the current state, the allowed next
	 * states and the profile's start and end states; paths without a docstate are left out.
	 * Members of the administrators group may move to every state in the profile. Other users get
	 * the "to" state of each transition whose "from" matches the current state and which either
	 * lists no groups or lists one that matches the user.
	 */
	public static JSONObject getdocstateinfo(String paths[], String userid, ResourceResolver adminResolver) throws JSONException, RepositoryException {
		Session adminSession = adminResolver.adaptTo(Session.class);
		UserManager usermanager = adminResolver.adaptTo(UserManager.class);
		Authorizable userauth = usermanager.getAuthorizable(userid);

		JSONObject res = new JSONObject();
		for (String path : paths) {
			JSONObject pathObj = new JSONObject();
			Node node = adminSession.getNode(path).getNode("jcr:content/metadata");
			if (node.hasProperty("docstate")) {
				String docstate = node.getProperty("docstate").getString();
				pathObj.put("currentstate", docstate);
				Profile p = getProfileByPath(path, adminSession);

				JSONArray allowedstates = new JSONArray();
				if (((Group) usermanager.getAuthorizable(ADMIN_GROUP)).isMember(userauth)) {
					pathObj.put("allowedstates", p.states);
				} else {
					for (Transitions transition : p.transitions) {
						if (transition.from.equals(docstate)) {
							boolean allowed = false;
							if (transition.groups == null || transition.groups.length == 0) {
								allowed = true;
							} else {
								for (String group : transition.groups) {
									// Stops at the first group that matches.
									allowed = isPartOfGroup(usermanager, group, userauth);
                                    if (allowed) {
                                        break;
                                    }
								}
							}
                            if (allowed) {
                                allowedstates.put(transition.to);
                            }
                        }
					}
                    pathObj.put("allowedstates", allowedstates);
				}
				if (p.end != null) {
					pathObj.put("end", p.end);
                }
				if (p.start != null) {
					pathObj.put("start", p.start);
                }

				res.put(path, pathObj);
			}

		}
		return res;
	}

	/**
	 * True when the named authorizable is a group the user belongs to, or is the user itself.
	 * Example: "authors" containing the user gives true, the user's own id gives true, and an
	 * unknown name gives false.
	 */
	public static boolean isPartOfGroup(UserManager usermanager, String group, Authorizable userauth)
			throws RepositoryException {
		boolean allowed = false;
		Authorizable auth = usermanager.getAuthorizable(group);
		if (auth == null) {
			return false;
		}
		if (auth.isGroup()) {
			Group grp = (Group) auth;
			if (grp != null && grp.isMember(userauth)) {
				allowed = true;
            }
		} else if (auth.getID().equals(userauth.getID())) {
			allowed = true;
		}
		return allowed;
	}
}
