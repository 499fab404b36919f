package com.adobe.fmdita.service;

import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.output.Defaults;
import com.day.cq.commons.jcr.JcrUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The output history of a file (a map) is a folder under /var/dxml/outputHistory at the file's
 * own path; each run of an output is a node in it, named by the run's job id. Changes are saved.
 */
@Component
@Service(OutputHistory.class)
public class OutputHistoryImpl implements OutputHistory {

    private static final Logger log = LoggerFactory.getLogger(OutputHistoryImpl.class);

    public static final String HISTORY_ROOT = "/var/dxml/" + Defaults.OUTPUT_HISTORY_NODE;

    /** Metadata of a generated output that readGeneratedOutputMetadata returns. */
    private static final String[] METADATA = {Defaults.OUTPUT_METADATA_PROP_TYPE, Defaults.OUTPUT_METADATA_PROP_PATH,
            Defaults.OUTPUT_METADATA_PROP_DITAOTLOG, Defaults.OUTPUT_METADATA_PROP_FAILURE,
            Defaults.OUTPUT_METADATA_PROP_INITIATOR, Defaults.OUTPUT_METADATA_PROP_TIME,
            Defaults.OUTPUT_METADATA_PROP_TITLE, Defaults.OUTPUT_METADATA_PROP_NAME,
            Defaults.OUTPUT_METADATA_PROP_GENERATEDIN, Defaults.OUTPUT_METADATA_PROP_OUTPUTSETTING,
            Defaults.OUTPUT_METADATA_PROP_ERRORSEXIST, Defaults.OUTPUT_METADATA_PROP_STATUS};

    /** One writer at a time adds or removes history folders. */
    private final ReentrantLock lock = new ReentrantLock();

    /** A new history node for a run on the file; null when it cannot be made. */
    @Override
    public NodeHolder generateOutputHistoryNode(String outputPath, State state) {
        try {
            Node history = newHistoryNode(state, outputPath);
            state.save();
            return new NodeHolder(history);
        } catch (RepositoryException e) {
            log.error("Unable to create the output history node of {}", outputPath, e);
            return null;
        }
    }

    /**
     * A new history node in the history of parent for an output generated at outputPath; null when
     * it cannot be made.
     */
    @Override
    public NodeHolder addOutputHistory(State state, String parent, String outputPath) throws InterruptedException {
        lock.lockInterruptibly();
        try {
            Node history = newHistoryNode(state, parent);
            history.setProperty(Defaults.OUTPUT_METADATA_PROP_PATH, outputPath);
            state.save();
            return new NodeHolder(history);
        } catch (RepositoryException e) {
            log.error("Unable to add the output history of {} to {}", outputPath, parent, e);
            return null;
        } finally {
            lock.unlock();
        }
    }

    /** Removes the history node outputRes from the history folder parent; false when it is not there. */
    @Override
    public boolean removeOutputHistory(State state, NodeHolder parent, NodeHolder outputRes) throws RepositoryException {
        Node folder = parent.getJcrNode();
        Node history = outputRes.getJcrNode();
        if (!history.getParent().isSame(folder)) {
            return false;
        }
        history.remove();
        return state.save();
    }

    /**
     * Removes each history folder of the list that holds no run any more, with the folders above it
     * that are left empty; true when one was removed.
     */
    @Override
    public boolean checkAndRemoveMapParents(State state, List<NodeHolder> outputResources) throws InterruptedException {
        lock.lockInterruptibly();
        boolean removed = false;
        try {
            for (NodeHolder holder : outputResources) {
                Node folder = holder.getJcrNode();
                while (!folder.hasNodes() && folder.getPath().startsWith(HISTORY_ROOT + "/")) {
                    Node up = folder.getParent();
                    folder.remove();
                    removed = true;
                    folder = up;
                }
            }
            if (removed) {
                state.save();
            }
        } catch (RepositoryException e) {
            log.error("Unable to remove empty output history folders", e);
        } finally {
            lock.unlock();
        }
        return removed;
    }

    /**
     * The output metadata of the generated output at path (the properties of its
     * jcr:content/metadata, or of the node itself), read on the output's root: its ancestor at
     * workflowRootLevel when it lies deeper. Empty when there is none.
     */
    @Override
    public Map<String, Object> readGeneratedOutputMetadata(String path, Session session, int workflowRootLevel) {
        Map<String, Object> metadata = new HashMap<>();
        try {
            Node node = session.getNode(path);
            if (workflowRootLevel > 0 && node.getDepth() > workflowRootLevel) {
                node = (Node) node.getAncestor(workflowRootLevel);
            }
            String metadataPath = "jcr:content/" + Defaults.OUTPUT_METADATA_NODE;
            Node meta = node.hasNode(metadataPath) ? node.getNode(metadataPath) : node;
            for (String name : METADATA) {
                if (meta.hasProperty(name)) {
                    metadata.put(name, meta.getProperty(name).getString());
                }
            }
        } catch (RepositoryException e) {
            log.warn("Unable to read the output metadata of {}", path, e);
        }
        return metadata;
    }

    private Node newHistoryNode(State state, String path) throws RepositoryException {
        Session session = state.getSession();
        Node folder = JcrUtil.createPath(HISTORY_ROOT + path, "sling:Folder", session);
        String jobId = UUID.randomUUID().toString();
        Node history = folder.addNode(jobId, "nt:unstructured");
        history.setProperty(Defaults.OUTPUT_JOB_ID, jobId);
        history.setProperty("jcr:created", Calendar.getInstance());
        return history;
    }
}
