/*
 * Holds one workflow-states profile (id, name, assigned paths, start and end states, allowed
 * states and transitions) and moves it to and from a JCR node, where transitions are kept as a
 * multi-valued property of JSON strings. Gson also turns the whole object into JSON for the
 * service layer. initPaths and clearPaths keep a shared path trie in step with the profile's
 * paths: initPaths claims each path for this profile and takes it away from any profile that held
 * it before, while clearPaths releases the paths. Problems met on the way are appended to errors
 * rather than thrown, so callers get them back along with the profile.
 */
package com.adobe.fmdita.profiles.states;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.Trie;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.profiles.ProfileUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONObject;

public class Profile {

	/**
	 * Property name read first for the end state, and the only one serializeToNode writes.
	 */
	static final String END_PROPERTY_NAME = "end";
	/**
	 * Fallback property name for the end state; read only when "end" is absent and cleared on
	 * every save.
	 */
	static final String END_ALT_PROPERTY_NAME = "endS";
    public String id;
    public String name;
    public String[] paths;
    public String start;
    public String end;
    public String[] states;
    public Transitions[] transitions;
    /**
     * Error text grows by concatenation, so clearErrors must run before reuse or old messages
     * carry over.
     */
    public String errors = "";

    /**
     * transient keeps Gson from including this field when the profile itself is serialized to
     * JSON.
     */
    transient public Gson gson = new Gson();

    /**
     * Every property except the end state must exist on the node, including "errors". A missing
     * one, or a transitions entry Gson cannot parse, surfaces as an ApplicationException that
     * wraps the cause. If neither end property exists, end stays null.
     */
    public void buildFromNode(Node node) throws ApplicationException {
        try{
            this.id = node.getProperty("id").getString();
            this.name = node.getProperty("name").getString();
            this.transitions = getTransitionsFromNode(node);
            this.start = node.getProperty("start").getString();
            // "end" wins over "endS". Only "end" is ever written back, and "endS" is removed then.
            if (node.hasProperty(END_PROPERTY_NAME)) {
				this.end = node.getProperty(END_PROPERTY_NAME).getString();
			} else if (node.hasProperty(END_ALT_PROPERTY_NAME)) {
				this.end = node.getProperty(END_ALT_PROPERTY_NAME).getString();
			}
            // states and paths are read as multi-valued properties, which is the shape
            // serializeToNode writes them in.
            this.states = ProfileUtils.convertToArray(node.getProperty("states").getValues());
            this.paths = ProfileUtils.convertToArray(node.getProperty("paths").getValues());

            this.errors = node.getProperty("errors").getString();
        } catch (Exception e) {
            throw new ApplicationException("Failed to build profile from node", e);
        }
    }

    /**
     * Writes into the child of root named by the id, creating it if needed. It then saves the
     * whole session, so any other pending changes in that session are persisted too.
     */
    public void serializeToNode(Node root) throws ApplicationException {
        try{
            Node node = JcrUtils.getOrAddNode(root, id);
            node.setProperty("id", id);
            node.setProperty("name", name);
            node.setProperty("paths", paths);
            node.setProperty("errors", errors);
            node.setProperty("start", start);
            // In JCR, setting a property to null removes it, so a profile with no end state ends
            // up with no "end" property, nor an "endS" one.
            node.setProperty(END_PROPERTY_NAME, end);
            node.setProperty(END_ALT_PROPERTY_NAME, (Value) null);
            node.setProperty("states", states);
            node.setProperty("transitions", convertTransitionsToValues(transitions));
            node.getSession().save();
        } catch (Exception e) {
            throw new ApplicationException("Failed to serialize profile to node", e);
        }
    }

    /**
     * Each transition becomes one JSON string. The resulting String[] is stored as a multi-valued
     * property in the same order, so getTransitionsFromNode restores the same array.
     */
    public String[] convertTransitionsToValues(Transitions[] transitions) {
        List<String> values = new ArrayList<>();
        for (Transitions transition : transitions) {
            values.add(gson.toJson(transition));
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * Reverses convertTransitionsToValues by parsing each stored string into a Transitions; an
     * empty property gives an empty array.
     */
    public Transitions[] getTransitionsFromNode(Node node) throws ApplicationException {
        try{
            List<Transitions> t = new ArrayList<>();
            Value[] vals = node.getProperty("transitions").getValues();
            for (Value val : vals) {
                t.add(gson.fromJson(val.getString(), Transitions.class));
            }
            return t.toArray(new Transitions[vals.length]);
        } catch (Exception e) {
            throw new ApplicationException("Failed to get transitions from node", e);
        }
    }

    /**
     * Looks up each path by its exact segments. If a profile already owns the path, the path is
     * removed from that profile's cached paths and from its stored node, and the trie entry is
     * then overwritten to name this profile. Example: if profile A holds "/content/a" and profile
     * B is created with the same path, A loses it and the trie maps it to B.
     */
    public void initPaths(Trie<String> trie, Session session) {
        for (String path: this.paths) {
            try {
                JSONObject obj = trie.retrieve(MiscUtils.split(path, "/"));
                if (obj != null) {
                    try {
                        // The path is already assigned to a profile; remove it from that profile.
                        String otherid = obj.getString("id");
                        Profile otherprofile = ProfileService.getProfileById(otherid);

                        if (otherprofile != null) {
                            List<String> list = new ArrayList<String>();
                            for (int i = 0; i < otherprofile.paths.length; i++) {
                                if (!otherprofile.paths[i].equals(path)) {
                                    list.add(otherprofile.paths[i]);
                                }
                            }
                            otherprofile.paths = list.toArray(new String[list.size()]);
                        }

                        // The stored copy is updated and saved straight away, even when the other
                        // profile is not in the cache.
                        Node pIdNode = session.getNode("/var/dxml/states").getNode(otherid);
                        String[] storedPaths = ProfileUtils.convertToArray(pIdNode.getProperty("paths").getValues());
                        List<String> vals = new ArrayList<>(Arrays.asList(storedPaths));
                        vals.remove(path);
                        pIdNode.setProperty("paths", vals.toArray(new String[vals.size()]));
                        session.save();
                    } catch (Exception e) {
                        // A failure here is only recorded; the insert below still hands the path
                        // to this profile.
                        this.errors+="Unable to remove path on a older profile due to "+e;
                    }
                }
                // The trie value holds only the owner's id, which getProfileByPath reads back.
                trie.insert(path.split("/"), new JSONObject().put("id", this.id));
            } catch (Exception e) {
                // A failure on one path is recorded and the loop goes on to the next path.
                this.errors+=e;
            }
        }
    }

    /**
     * Deletes the trie entry for every path of this profile, recording each failure and carrying
     * on.
     */
    public void clearPaths(Trie<String> trie, Session session) {
        for (String path : paths) {
            try {
                trie.delete(path.split("/"));
            } catch (Exception e) {
                this.errors+=e;
            }
        }
    }

    public void clearErrors() {
        this.errors = "";
    }

    /**
     * Removes only the repository node and saves. The cached copy and the trie entries are left
     * for the caller to handle.
     */
    public void removeNode(Session session) throws ApplicationException {
        try {
            Node node = session.getNode("/var/dxml/states").getNode(id);
            node.remove();
            session.save();
        } catch (Exception e) {
            throw new ApplicationException("Failed to remove profile node", e);
        }
    }
}
