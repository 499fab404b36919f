/*
 * Host stand-in: registers the platform services of stubs/ in the host context, and makes DAM assets
 * the way the platform's upload does. Part of the host stand-in, not of the bundle.
 */
package host;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import java.io.InputStream;
import java.util.Calendar;

final class HostServices {

    private HostServices() {
    }

    /** Registers the platform's services and adapters that the bundle uses. */
    static void register(Host host) {
    }

    /** Creates or updates the DAM asset at path with this file as its original rendition. */
    static void upload(ResourceResolver resolver, String path, InputStream in, String mimeType) throws RepositoryException {
        Session session = resolver.adaptTo(Session.class);
        Node asset = session.nodeExists(path) ? session.getNode(path)
                : JcrUtils.getOrCreateByPath(path, "sling:OrderedFolder", "dam:Asset", session, false);
        Node content = JcrUtils.getOrAddNode(asset, "jcr:content", "dam:AssetContent");
        JcrUtils.getOrAddNode(content, "metadata", "nt:unstructured");
        Node original = JcrUtils.getOrAddNode(JcrUtils.getOrAddNode(content, "renditions", "nt:folder"), "original", "nt:file");
        Node resource = JcrUtils.getOrAddNode(original, "jcr:content", "nt:resource");
        resource.setProperty("jcr:data", session.getValueFactory().createBinary(in));
        resource.setProperty("jcr:mimeType", mimeType);
        resource.setProperty("jcr:lastModified", Calendar.getInstance());
        resource.setProperty("jcr:lastModifiedBy", session.getUserID());
        content.setProperty("jcr:lastModified", Calendar.getInstance());
        content.setProperty("jcr:lastModifiedBy", session.getUserID());
        session.save();
    }
}
