/*
 * Persists a bidirectional map in the JCR as two BTree nodes. init creates the nodes under
 * /var/dxml and must run before getInstance. Otherwise the constructor's getNode fails, the
 * exception is swallowed, and the trees stay null: later setValue and removeValue calls that reach
 * a tree end in ApplicationException, and getValue returns null. setValue writes both directions,
 * removeValue blanks both, and getValue reports a blank entry as absent.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.DualMapDataStore;

import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;

/**
 * Two BTrees under /var/dxml/btree that map values to their counterparts in both directions.
 * forwardTree (path2uuid by default) is the forward map, picked with forward true, and reverseTree
 * is the reverse map.
 */
public class DefaultDualMapDataStore implements DualMapDataStore {
        private BTree forwardTree;

        private BTree reverseTree;

        private Session session;

        /**
         * /var/dxml must already exist, or getNode throws. getOrAddNode leaves existing nodes as
         * they are, so repeated calls are harmless.
         */
        public static void init(Session session) throws RepositoryException {
                JcrUtils.getOrAddNode(session.getNode("/var/dxml"), "btree",
                        "nt:unstructured");
                JcrUtils.getOrAddNode(session.getNode("/var/dxml/btree"), "path2uuid",
                        "nt:unstructured");
                JcrUtils.getOrAddNode(session.getNode("/var/dxml/btree"), "uuid2path",
                        "nt:unstructured");
        }

        public static DualMapDataStore getInstance(Session session) {
                return new DefaultDualMapDataStore(session);
        }

        private DefaultDualMapDataStore(Session session) {
                this("/var/dxml/btree/path2uuid", "/var/dxml/btree/uuid2path",
                        session);
        }

        /**
         * The session is assigned only after both trees load, so it stays null if either path is
         * missing.
         */
        private DefaultDualMapDataStore(String forwardPath, String reversePath,
                                        Session session) {
                try {

                        forwardTree = new BTree(session.getNode(forwardPath));
                        reverseTree = new BTree(session.getNode(reversePath));
                        this.session = session;
                } catch (Exception e) {

                }

        }

        /**
         * Writes key→value in the flagged tree and value→key in the other, skipping a side whose
         * key is blank. For example, setValue("/a.dita", "u1", true) stores
         * path2uuid["/a.dita"]="u1" and uuid2path["u1"]="/a.dita".
         */
        @Override
        public void setValue(String key, String value, boolean forward)
                throws ApplicationException {
                try {
                        BTree keyTree = getBTree(forward);
                        BTree valueTree = getBTree(!forward);
                        if (!StringUtils.isBlank(key)) {
                                // A blank value is still written under the key. getValue treats
                                // that blank entry as absent, and removeValue relies on this.
                                keyTree.addProperty(key,
                                        session.getValueFactory()
                                                .createValue(value));
                        }
                        if (!StringUtils.isBlank(value)) {
                                valueTree.addProperty(value,
                                        session.getValueFactory()
                                                .createValue(key));
                        }
                } catch (Exception e) {
                        throw new ApplicationException("Failed to setValue in Dual Map data store", e);
                }

        }

        @Override
        public void removeValue(String key, boolean forward) throws ApplicationException {

                try {
                        // The counterpart is read before key's entry is cleared. A missing or
                        // blank entry makes removal a no-op.
                        Property prop = getValue(key,forward);
                        if(prop==null) return;
                        // For example, removeValue("/a.dita", true) with path2uuid["/a.dita"]="u1"
                        // reads "u1" first. It then writes uuid2path["u1"]="", and finally
                        // path2uuid["/a.dita"]="".
                        setValue(prop.getString(),"",!forward);
                        setValue(key,"",forward);
                } catch (Exception e) {
                        throw new ApplicationException("Failed to remove value from dual map data store", e);
                }
        }

        @Override
        public Property getValue(String key, boolean forward) {

                BTree tree = getBTree(forward);
                try {
                        // Any exception from the lookup or from getString turns into null, the
                        // same result as a blank entry.
                        Property prop = tree.getProperty(key);
                        if(!StringUtils.isBlank(prop.getString())) {
                                return prop;
                        }
                } catch (Exception e) {
                        return null;
                }
                return null;
        }

        private BTree getBTree(boolean forward) {
                return forward ? forwardTree : reverseTree;
        }

}
