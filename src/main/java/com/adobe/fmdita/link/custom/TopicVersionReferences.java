/*
 * Lists the nodes a DITA topic referenced at a given version. getVersion finds that version by
 * name in the topic's version history, and getNodes passes it with the current node to
 * PostProcessVersion.getReferences. Each returned node path is wrapped as a Reference with no base
 * path.
 */
package com.adobe.fmdita.link.custom;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicVersionReferences implements CustomReferences {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    String path;
    Session session;
    String version;

    public TopicVersionReferences(String path, String version, Session session) {
        this.path = path;
        this.session = session;
        this.version = version;
    }

    @Override
    public List<Reference> getReferences() {
        try {
            // An unknown version, a missing node or a failure in getNodes all reach the catch
            // block and return null, which the servlet turns into an empty array.
            List<Reference> res = new ArrayList<>();
            Version ver = getVersion();
            Node node = session.getNode(path);
            List<Node> nodes = getNodes(ver, node);
            for (Node referencedNode : nodes) {
                // Node paths are already absolute repository paths, so no base path is given.
                res.add(ReferenceFactory.getInstance().getReference(null, referencedNode.getPath()));
            }

            return res;
        } catch (Exception e) {
            log.error(e.getMessage());

            return null;
        }
    }



    public Version getVersion()throws RepositoryException {
        return session.getWorkspace().getVersionManager().getVersionHistory(path).getVersion(version);
    }
    public List<Node> getNodes(Version ver, Node node) throws ApplicationException {
        try {
            return PostProcessVersion.getReferences(ver, node);
        } catch (Exception e) {
            // The original exception is kept as the cause, unlike the map readers.
            throw new ApplicationException(e.getMessage(), e);
        }

    }
}
