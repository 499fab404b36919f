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
 * Two BTrees under /var/dxml/btree that map values to their counterparts in both directions. With
 * flag true, btree1 (path2uuid by default) is the forward map and btree2 is the reverse map.
 */
public class DefaultDualMapDataStore implements DualMapDataStore {
        private BTree btree1;

        private BTree btree2;

        private Session session;

        /**
         * Creates the btree nodes if they are absent. /var/dxml must already exist, because
         * getNode throws otherwise.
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

        private DefaultDualMapDataStore(String path1, String path2,
                                        Session session) {
                try {

                        btree1 = new BTree(session.getNode(path1));
                        btree2 = new BTree(session.getNode(path2));
                        this.session = session;
                } catch (Exception e) {

                }

        }

        /**
         * Writes val1→val2 in the flagged tree and val2→val1 in the other, skipping a side whose
         * key is blank. For example, setValue("/a.dita", "u1", true) stores
         * path2uuid["/a.dita"]="u1" and uuid2path["u1"]="/a.dita".
         */
        @Override
        public void setValue(String val1, String val2, boolean flag)
                throws ApplicationException {
                try {
                        BTree btree_1 = getBTree(flag);
                        BTree btree_2 = getBTree(!flag);
                        if (!StringUtils.isBlank(val1)) {
                                btree_1.addProperty(val1,
                                        session.getValueFactory()
                                                .createValue(val2));
                        }
                        if (!StringUtils.isBlank(val2)) {
                                btree_2.addProperty(val2,
                                        session.getValueFactory()
                                                .createValue(val1));
                        }
                } catch (Exception e) {
                        throw new ApplicationException("Failed to setValue in Dual Map data store", e);
                }

        }

        @Override
        public void removeValue(String val1, boolean flag) throws ApplicationException {

                try {
                        // The counterpart is read before val1's entry is cleared. A missing or
                        // blank entry makes removal a no-op.
                        Property prop = getValue(val1,flag);
                        if(prop==null) return;
                        // Both entries are blanked rather than deleted. The blank second argument
                        // means no reverse entry is written for "".
                        setValue(prop.getString(),"",!flag);
                        setValue(val1,"",flag);
                } catch (Exception e) {
                        throw new ApplicationException("Failed to remove value from dual map data store", e);
                }
        }

        /**
         * Returns null for a missing key, a blank value (so removed entries read as absent), or
         * any lookup error.
         */
        @Override
        public Property getValue(String val, boolean flag) {

                BTree btree_1 = getBTree(flag);
                try {
                        Property prop = btree_1.getProperty(val);
                        if(!StringUtils.isBlank(prop.getString())) {
                                return prop;
                        }
                } catch (Exception e) {
                        return null;
                }
                return null;
        }

        private BTree getBTree(boolean flag) {
                return flag ? btree1 : btree2;
        }

}
