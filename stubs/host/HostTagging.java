/*
 * Host stand-in: the platform's tag manager (com.day.cq.tagging) on the repository, not the platform's
 * code. A tag is a cq:Tag node under /content/cq:tags with jcr:title and jcr:description; the tag
 * "ns:a/b" is the node /content/cq:tags/ns/a/b, and a namespace is a tag right under the root.
 */
package host;

import com.day.cq.tagging.InvalidTagFormatException;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class HostTagging implements TagManager {

    private static final String ROOT = "/content/cq:tags";

    private final ResourceResolver resolver;

    HostTagging(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public Iterator<Tag> getNamespacesIter() {
        try {
            Session session = resolver.adaptTo(Session.class);
            return session.nodeExists(ROOT) ? children(session.getNode(ROOT)) : new ArrayList<Tag>().iterator();
        } catch (RepositoryException e) {
            throw new IllegalStateException("Unable to read " + ROOT, e);
        }
    }

    @Override
    public Tag createTag(String tagID, String title, String description) throws InvalidTagFormatException {
        String path = toPath(tagID);
        try {
            Session session = resolver.adaptTo(Session.class);
            if (!session.nodeExists(path)) {
                JcrUtils.getOrCreateByPath(ROOT, "sling:Folder", session);
                Node node = JcrUtils.getOrCreateByPath(path, "cq:Tag", "cq:Tag", session, false);
                node.setProperty("jcr:title", title);
                node.setProperty("jcr:description", description);
                session.save();
            }
            return new NodeTag(session.getNode(path));
        } catch (RepositoryException e) {
            throw new IllegalStateException("Unable to create the tag " + tagID, e);
        }
    }

    /** The node path of a tag ID ("ns:a/b", "ns:", or a path under the root). */
    private static String toPath(String tagID) throws InvalidTagFormatException {
        String relative;
        if (tagID == null) {
            throw new InvalidTagFormatException("No tag ID");
        } else if (tagID.startsWith("/")) {
            if (!tagID.startsWith(ROOT + "/")) {
                throw new InvalidTagFormatException("Not a path under " + ROOT + ": " + tagID);
            }
            relative = tagID.substring(ROOT.length() + 1);
        } else {
            int colon = tagID.indexOf(':');
            // A tag ID without a colon is taken here as a path whose first name is the namespace
            // ("a/b" becomes the tag b in namespace a), unlike the platform, which puts such an ID
            // in its default namespace.
            relative = colon < 0 ? tagID : tagID.substring(0, colon) + (colon + 1 < tagID.length() ? "/" + tagID.substring(colon + 1) : "");
        }
        for (String name : relative.split("/", -1)) {
            if (name.isEmpty() || !name.matches("[^:\\[\\]*|/]+")) {
                throw new InvalidTagFormatException("Not a tag ID: " + tagID);
            }
        }
        return ROOT + "/" + relative;
    }

    private static Iterator<Tag> children(Node node) throws RepositoryException {
        List<Tag> tags = new ArrayList<>();
        for (NodeIterator it = node.getNodes(); it.hasNext(); ) {
            Node child = it.nextNode();
            if (child.isNodeType("cq:Tag")) {
                tags.add(new NodeTag(child));
            }
        }
        return tags.iterator();
    }

    private static final class NodeTag implements Tag {
        private final Node node;

        NodeTag(Node node) {
            this.node = node;
        }

        private String[] names() throws RepositoryException {
            return node.getPath().substring(ROOT.length() + 1).split("/");
        }

        @Override
        public String getTagID() {
            try {
                String[] names = names();
                return names[0] + ":" + String.join("/", java.util.Arrays.copyOfRange(names, 1, names.length));
            } catch (RepositoryException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getTitlePath() {
            try {
                List<String> titles = new ArrayList<>();
                Node tag = node;
                for (int i = names().length; i > 0; i--, tag = tag.getParent()) {
                    titles.add(0, tag.hasProperty("jcr:title") ? tag.getProperty("jcr:title").getString() : tag.getName());
                }
                return titles.get(0) + ":" + String.join("/", titles.subList(1, titles.size()));
            } catch (RepositoryException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Iterator<Tag> listChildren() {
            try {
                return children(node);
            } catch (RepositoryException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
