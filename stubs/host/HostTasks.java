/*
 * Host stand-in: the platform's inbox task manager (com.adobe.granite.taskmanagement) on the
 * repository, not the platform's code. A task is the node /var/taskmanagement/tasks/<id> with the
 * properties contentPath, description and assignee.
 */
package host;

import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.day.cq.commons.jcr.JcrUtil;
import org.apache.sling.api.resource.ResourceResolver;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import java.util.UUID;

final class HostTasks implements TaskManager {

    static final String ROOT = "/var/taskmanagement/tasks";

    private final ResourceResolver resolver;

    HostTasks(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    private Node node(String id) throws RepositoryException {
        Node node = resolver.adaptTo(Session.class).getNode(ROOT + "/" + id);
        if (!node.getPath().startsWith(ROOT + "/")) {
            throw new PathNotFoundException("No task " + id);
        }
        return node;
    }

    @Override
    public Task getTask(String id) throws RepositoryException {
        Node node = node(id);
        NodeTask task = new NodeTask(id);
        task.contentPath = node.hasProperty("contentPath") ? node.getProperty("contentPath").getString() : null;
        task.description = node.hasProperty("description") ? node.getProperty("description").getString() : null;
        return task;
    }

    /**
     * Takes the assignee, description and content path as strings in this stub, unlike Granite's
     * TaskManager, whose createTask takes a Task object. Every method here fails with a
     * RepositoryException rather than Granite's TaskManagerException, and an unknown id gives a
     * PathNotFoundException.
     */
    @Override
    public Task createTask(String assignee, String description, String contentPath) throws RepositoryException {
        Session session = resolver.adaptTo(Session.class);
        Node node = JcrUtil.createPath(ROOT + "/" + UUID.randomUUID(), "sling:Folder", "nt:unstructured", session, false);
        JcrUtil.setProperty(node, "assignee", assignee);
        JcrUtil.setProperty(node, "contentPath", contentPath);
        JcrUtil.setProperty(node, "description", description);
        session.save();
        return getTask(node.getName());
    }

    @Override
    public void saveTask(Task task) throws RepositoryException {
        NodeTask saved = (NodeTask) task;
        Node node = node(saved.id);
        JcrUtil.setProperty(node, "contentPath", saved.contentPath);
        JcrUtil.setProperty(node, "description", saved.description);
        node.getSession().save();
    }

    private static final class NodeTask implements Task {
        private final String id;
        private String contentPath;
        private String description;

        NodeTask(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getContentPath() {
            return contentPath;
        }

        @Override
        public void setContentPath(String contentPath) {
            this.contentPath = contentPath;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }
    }
}
