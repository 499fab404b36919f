/*
 * Reads and writes a JSON array of presets stored as the binary data of a JCR file node, with one
 * fair read/write lock shared by both methods. readDefaultPresetsJson opens the node's jcr:content
 * child, reads jcr:data into a string and parses it into a JSONArray. writeDefaultPresetsJson
 * turns the given text into a JCR binary value, creates the file node under its parent when the
 * path does not yet exist, then replaces jcr:data and saves the session. Reads may overlap each
 * other, while a write excludes all reads and other writes made through this class in the same
 * JVM.
 */
package com.adobe.fmdita.output;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.XUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultOutputPresets {
    /**
     * Default location only; both methods take the path as an argument, so callers pass this
     * constant or any other path.
     */
    public static final String DEFAULT_PRESETS_JSON = "/var/dxml/config/presets.json";
    /**
     * Fair mode grants the lock roughly in arrival order, so a steady stream of readers cannot
     * keep a waiting writer out indefinitely.
     */
    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock(true);

    protected static final Logger log =
            LoggerFactory.getLogger(DefaultOutputPresets.class);

    public static JSONArray readDefaultPresetsJson(Session session, String presetsJsonPath) {
        try {
            LOCK.readLock().lock();
            Node ntFileNode = session.getNode(presetsJsonPath);
            Node ntResourceNode = ntFileNode.getNode(JcrConstants.JCR_CONTENT);
            InputStream is = ntResourceNode.getProperty(JcrConstants.JCR_DATA).getBinary().getStream();

            String presetsJson = XUtils.convertStreamToString(is);
            return new JSONArray(presetsJson);
        } catch (Exception e ) {
            log.warn("Error: in reading default presets", e);
            // Null stands for a missing node, a missing jcr:content child or text that is not a
            // JSON array alike, so callers must check for it.
            return null;
        }
        finally {
            LOCK.readLock().unlock();
        }
    }

    public static void writeDefaultPresetsJson(Session session, String content, String presetsJsonPath) {
        try {
            // The bytes use the platform default charset, so the stored text depends on the JVM's
            // encoding setting.
            try (InputStream is = new ByteArrayInputStream(content.getBytes(Charset.defaultCharset()))) {
                LOCK.writeLock().lock();
                ValueFactory factory = session.getValueFactory();
                Binary binary = factory.createBinary(is);
                Value value   = factory.createValue(binary);
                if (!session.nodeExists(presetsJsonPath)) {
                    String parentPath = PathUtils.getNodeParentPath(presetsJsonPath);
                    NodeUtils.PrepareTargetHierarchy(session, "/var/dxml/folderprofiles",
                            parentPath, false);
                    // For /var/dxml/config/presets.json this gives the parent /var/dxml/config,
                    // and getName below gives presets.json.
                    Node parentNode = session.getNode(FilenameUtils.getFullPathNoEndSeparator(presetsJsonPath));
                    JcrUtils.putFile(parentNode, FilenameUtils.getName(presetsJsonPath),
                            "application/json", is);
                }
                Node ntFileNode = session.getNode(presetsJsonPath);
                Node ntResourceNode = ntFileNode.getNode(JcrConstants.JCR_CONTENT);
                ntResourceNode.setProperty(JcrConstants.JCR_DATA, value);
                session.save();
            }
        } catch (Exception e ) {
            // Failures are only logged; the method returns nothing, so a caller cannot tell a
            // failed write from a successful one.
            log.warn("Error: in writing default presets", e);
        }
        finally {
            LOCK.writeLock().unlock();
        }
    }
}
