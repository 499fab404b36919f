/*
 * Host stand-in: the platform's DAM (com.day.cq.dam.api) on the repository, not the platform's code.
 * An asset is a dam:Asset node with jcr:content (dam:AssetContent), its metadata and its renditions
 * (nt:file nodes under jcr:content/renditions); the host's upload makes assets through AssetManager.
 */
package host;

import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.AssetManager;
import com.day.cq.dam.api.Revision;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionManager;
import java.io.InputStream;
import java.util.Calendar;

final class HostDam {

    private static final String ORIGINAL = "jcr:content/renditions/original/jcr:content";

    private HostDam() {
    }

    /** The asset of a resource whose node is a dam:Asset; null for any other resource. */
    static Asset asset(Resource resource) {
        Node node = resource.adaptTo(Node.class);
        try {
            return node != null && node.isNodeType("dam:Asset") ? new DamAsset(node) : null;
        } catch (RepositoryException e) {
            return null;
        }
    }

    /** The asset manager of a resolver, working on its session. */
    static final class Manager implements AssetManager {
        private final ResourceResolver resolver;

        Manager(ResourceResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public Asset createAsset(String path, InputStream is, String mimeType, boolean doSave) {
            try {
                Session session = resolver.adaptTo(Session.class);
                Node asset = session.nodeExists(path) ? session.getNode(path)
                        : JcrUtils.getOrCreateByPath(path, "sling:OrderedFolder", "dam:Asset", session, false);
                Node content = JcrUtils.getOrAddNode(asset, "jcr:content", "dam:AssetContent");
                JcrUtils.getOrAddNode(content, "metadata", "nt:unstructured");
                Node renditions = JcrUtils.getOrAddNode(content, "renditions", "nt:folder");
                if (is != null) {
                    writeRendition(renditions, "original", is, mimeType);
                }
                touch(content);
                if (doSave) {
                    session.save();
                }
                return new DamAsset(asset);
            } catch (RepositoryException e) {
                throw new IllegalStateException("Unable to create the asset " + path, e);
            }
        }
    }

    private static void writeRendition(Node renditions, String name, InputStream is, String mimeType) throws RepositoryException {
        Node resource = JcrUtils.getOrAddNode(JcrUtils.getOrAddNode(renditions, name, "nt:file"), "jcr:content", "nt:resource");
        resource.setProperty("jcr:data", resource.getSession().getValueFactory().createBinary(is));
        resource.setProperty("jcr:mimeType", mimeType);
        touch(resource);
    }

    private static void touch(Node node) throws RepositoryException {
        node.setProperty("jcr:lastModified", Calendar.getInstance());
        node.setProperty("jcr:lastModifiedBy", node.getSession().getUserID());
    }

    static final class DamAsset implements Asset {
        private final Node node;

        DamAsset(Node node) {
            this.node = node;
        }

        @Override
        public String getMimeType() {
            try {
                return node.hasProperty(ORIGINAL + "/jcr:mimeType") ? node.getProperty(ORIGINAL + "/jcr:mimeType").getString() : null;
            } catch (RepositoryException e) {
                return null;
            }
        }

        /** The comment goes on jcr:content as versionComment, so that the version keeps it; the label is a version label. */
        @Override
        public Revision createRevision(String label, String comment) throws Exception {
            Session session = node.getSession();
            JcrUtil.setProperty(JcrUtils.getOrAddNode(node, "jcr:content", "dam:AssetContent"), "versionComment",
                    comment == null || comment.isEmpty() ? null : comment);
            session.save();
            VersionManager versions = session.getWorkspace().getVersionManager();
            Version version = versions.checkin(node.getPath());
            versions.checkout(node.getPath());
            if (label != null && !label.isEmpty()) {
                version.getContainingHistory().addVersionLabel(version.getName(), label, false);
            }
            return new Revision() {
                @Override
                public Version getVersion() {
                    return version;
                }

                @Override
                public String getLabel() {
                    return label;
                }
            };
        }

        /**
         * Returns nothing in this stub, unlike the DAM's Asset, whose addRendition returns the
         * Rendition it made. This stub also saves the session at once, so any other pending
         * changes of that session are saved with the rendition.
         */
        @Override
        public void addRendition(String name, InputStream is, String mimeType) {
            try {
                Node content = JcrUtils.getOrAddNode(node, "jcr:content", "dam:AssetContent");
                writeRendition(JcrUtils.getOrAddNode(content, "renditions", "nt:folder"), name, is, mimeType);
                touch(content);
                node.getSession().save();
            } catch (RepositoryException e) {
                throw new IllegalStateException("Unable to add the rendition " + name + " to " + node, e);
            }
        }
    }
}
