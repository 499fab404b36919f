package com.adobe.fmdita.uuid.upgrade;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.CORChain;
import com.adobe.fmdita.uuid.concrete.CORErrors;
import com.adobe.fmdita.uuid.concrete.CORSave;
import com.adobe.fmdita.uuid.concrete.CORUuidGeneration;
import com.adobe.fmdita.uuid.concrete.ParentMapsPostProcessService;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.VersionIterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades the files under a root folder, made while UUID mode was off, to UUID mode. Level 0 gives
 * each DITA file its UUID. Level 1 also gives the other files (images) theirs, the versioned ones
 * only with ignoreImageVersions; turns the links of the DITA files into UUID links, written back and
 * stored as UUID mode's post-processing of a changed file does, with their parent maps; with
 * doBaselines records the links of the files' versions under their UUIDs, where baselines read them;
 * with doReviews does the same to the files kept under /var/dxml/reviews. One line of progress is
 * written for each file and step.
 */
public class UuidUpgrade {

    private static final Logger log = LoggerFactory.getLogger(UuidUpgrade.class);

    private static final String DAM_ROOT = "/content/dam";
    private static final String REVIEWS = "/var/dxml/reviews";
    private static final String RENDITION = "jcr:content/renditions/original/jcr:content";

    private final String root;
    private final boolean doReviews;
    private final boolean doBaselines;
    private final String starlingBuild;
    private final long processLevel;
    private final boolean ignoreImageVersion;
    private final ResourceResolver resolver;
    private final Session session;
    private final PrintWriter writer;

    public UuidUpgrade(String root, boolean doReviews, boolean doBaselines, String starlingBuild, long processLevel,
            boolean ignoreImageVersion, ResourceResolver resolver, PrintWriter writer) {
        // Without a root the whole DAM is upgraded.
        this.root = StringUtils.defaultIfBlank(root, DAM_ROOT);
        this.doReviews = doReviews;
        this.doBaselines = doBaselines;
        this.starlingBuild = starlingBuild;
        this.processLevel = processLevel;
        this.ignoreImageVersion = ignoreImageVersion;
        this.resolver = resolver;
        this.session = resolver.adaptTo(Session.class);
        this.writer = writer;
    }

    /**
     * A missing root, or UUID mode off, throws before anything is written. A file that fails is
     * reported and the others go on.
     */
    public void execute() throws RepositoryException {
        if (!Environment.isUUID()) {
            throw new IllegalStateException("UUID mode is off");
        }
        List<String> dita = new ArrayList<>();
        List<String> others = new ArrayList<>();
        collect(session.getNode(root), dita, others);
        if (processLevel >= 1 && doReviews && session.nodeExists(REVIEWS)) {
            collect(session.getNode(REVIEWS), dita, others);
        }
        writer.println("UUID upgrade " + starlingBuild + " of " + root + ", level " + processLevel + ": " + dita.size()
                + " DITA files, " + others.size() + " other files");
        for (String path : dita) {
            giveUuid(path);
        }
        if (processLevel >= 1) {
            for (String path : others) {
                if (!ignoreImageVersion && versions(path) > 0) {
                    writer.println("Versioned, left as it is: " + path);
                } else {
                    giveUuid(path);
                }
            }
            for (String path : dita) {
                convertLinks(path);
            }
            ParentMapsPostProcessService parentMaps = ParentMapsPostProcessService.getInstance();
            for (String path : dita) {
                try {
                    parentMaps.updateParentMapsFromBtreeBuffer(path, session);
                    parentMaps.processParentMaps(path, session);
                } catch (Exception e) {
                    failed(path, "parent maps", e);
                }
            }
            if (doBaselines) {
                for (String path : dita) {
                    long versions = versions(path);
                    if (versions > 0) {
                        new PostProcessVersion(path, "uuid upgrade", null, session).run();
                        writer.println("Links of " + versions + " versions: " + path);
                    }
                }
            }
        }
        writer.println("UUID upgrade done");
    }

    /**
     * The files under the node (or the node itself when it is a file), DITA files apart.
     */
    private static void collect(Node node, List<String> dita, List<String> others) throws RepositoryException {
        if (node.hasNode(RENDITION)) {
            String extension = FilenameUtils.getExtension(node.getName()).toLowerCase();
            (XmlGlobals.DITA_FILE_EXTENSIONS.contains(extension) ? dita : others).add(node.getPath());
            return;
        }
        for (NodeIterator children = node.getNodes(); children.hasNext();) {
            Node child = children.nextNode();
            if (!child.getName().startsWith("jcr:")) {
                collect(child, dita, others);
            }
        }
    }

    /**
     * A file that has its UUID is left as it is. Else the UUID is given as post-processing gives
     * it, the one that links already use when they do.
     */
    private void giveUuid(String path) {
        try {
            Node node = session.getNode(path);
            if (UuidUtils.checkIfPostProcessAfterCreateInSync(node)) {
                writer.println("Has UUID " + UuidUtils.getUUIDFromNode(node) + ": " + path);
                return;
            }
            synchronized (ImportServlet.mutex) {
                CORPostProcessPOJO pojo = new CORPostProcessPOJO(0, path, null, session, resolver, null, session.getUserID());
                COR<CORPostProcessPOJO> chain = new CORUuidGeneration();
                chain.setNextCOR(new CORSave());
                new CORChain(pojo, chain, new CORErrors()).execute();
                writer.println("UUID " + pojo.uuid.getResourcePath() + ": " + path);
            }
        } catch (Exception e) {
            failed(path, "UUID", e);
        }
    }

    /**
     * The file's links become UUID links, written back, and the modification chain stores them.
     */
    private void convertLinks(String path) {
        try {
            synchronized (ImportServlet.mutex) {
                CORPostProcessPOJO pojo = new CORPostProcessPOJO(1, path, null, session, resolver, null, session.getUserID());
                pojo.uuid = pojo.uuidRetriever.retrieveUuid(path, session);
                try (InputStream in = pojo.reader.read()) {
                    pojo.doc = pojo.ddc.stream2doc(path, in);
                }
                CORChain chain = UuidUtils.getModifyChain(pojo);
                pojo.writer.write(pojo.ddc.doc2stream(path, pojo.doc));
                chain.execute();
                writer.println("UUID links (" + pojo.forwardRefs.size() + "): " + path);
            }
        } catch (Exception e) {
            failed(path, "links", e);
        }
    }

    /**
     * The versions of the file besides the root version; 0 when it is not versionable.
     */
    private long versions(String path) throws RepositoryException {
        if (!session.getNode(path).isNodeType("mix:versionable")) {
            return 0;
        }
        long versions = -1;
        for (VersionIterator all = session.getWorkspace().getVersionManager().getVersionHistory(path).getAllVersions(); all.hasNext(); all.nextVersion()) {
            versions++;
        }
        return versions;
    }

    private void failed(String path, String step, Exception e) {
        log.warn("UUID upgrade of {} failed at {}", path, step, e);
        writer.println("Failed (" + step + "): " + path + ": " + e.getMessage());
    }
}
