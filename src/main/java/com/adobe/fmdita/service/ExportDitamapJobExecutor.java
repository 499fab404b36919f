/*
 * process reads the job's properties and opens a service-user resolver. It builds the whole zip in
 * memory through writeFiles, stores it under EXPORTS_PATH, saves, and then creates the task.
 * writeFiles walks the link graph breadth first from the map; a seen set queues each file once,
 * and a names set keeps entry names unique. The job's result message carries either the zip's path
 * or the failure text.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.link.custom.MapVersionReferences;
import com.adobe.fmdita.link.custom.MapWorkingCopyReferences;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.version.Version;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes the export jobs of ExportDitamapService: writes the zip of the map and of the files
 * that it references, in turn through the maps and topics, under /var/dxml/exports, gives the
 * zip's path as the job's result message and makes the user's inbox task about it. With flatFS
 * the files are at the zip's root, else under their folders below the DAM root. With a baseline,
 * each file is taken, with its links, from its version of that label, where it has one.
 */
@Component(immediate = true)
@Service(JobExecutor.class)
@Properties({
        @Property(name = JobExecutor.PROPERTY_TOPICS, value = ExportDitamapJobExecutor.TOPIC),
        @Property(name = "service.description", value = "Generate Ditamap Zip Exports"),
        @Property(name = "service.vendor", value = "Adobe") })
public class ExportDitamapJobExecutor implements JobExecutor {

    static final String TOPIC = "fmdita/report/generateExportZip";
    static final String EXPORTS_PATH = "/var/dxml/exports";
    private static final String DAM_ROOT = "/content/dam/";
    // This path is relative, so it is read the same way on the file node and on a version's frozen
    // node.
    private static final String ORIGINAL_DATA = "jcr:content/renditions/original/jcr:content/jcr:data";

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Override
    public JobExecutionResult process(Job job, JobExecutionContext context) {
        String ditamapPath = job.getProperty("ditamapPath", String.class);
        String baseline = job.getProperty("baseline", String.class);
        // When flatFS is missing, parseBoolean(null) gives false, so the folder layout is the
        // default.
        boolean flatFS = Boolean.parseBoolean(job.getProperty("flatFS", String.class));
        String userId = job.getProperty("userId", String.class);
        // The resolver is closed when the try ends, whether the export succeeded or failed.
        try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resolver = loggedInResolver.getResolver();
            Session session = resolver.adaptTo(Session.class);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The zip is closed before its bytes are read, because closing writes the zip's
            // central directory; without it the stored file would be incomplete.
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                writeFiles(session, ditamapPath, baseline, flatFS, zip);
            }
            // Missing folders of EXPORTS_PATH are created.
            Node exports = JcrUtil.createPath(EXPORTS_PATH, "sling:Folder", session);
            // The timestamp keeps repeated exports of one map apart. For example,
            // /content/dam/a/m.ditamap gives m_ followed by the milliseconds and .zip.
            String zipName = FilenameUtils.getBaseName(ditamapPath) + "_" + System.currentTimeMillis() + ".zip";
            Node zipNode = JcrUtils.putFile(exports, zipName, "application/zip", new ByteArrayInputStream(bytes.toByteArray()));
            session.save();
            // The task is created only after the zip is saved. If creating it fails, the job fails
            // even though the zip stays stored.
            Task task = resolver.adaptTo(TaskManager.class).createTask(userId, "Map export of " + ditamapPath + " is ready", zipNode.getPath());
            log.info("Exported {} to {}, task {}", ditamapPath, zipNode.getPath(), task.getId());
            return context.result().message(zipNode.getPath()).succeeded();
        } catch (Exception e) {
            log.error("Failed to export {}", ditamapPath, e);
            // The message ends in "null" when the exception has no message.
            return context.result().message("Failed to export " + ditamapPath + ": " + e.getMessage()).failed();
        }
    }

    /** Writes the map and, in turn, each file that a DITA file already written links to, once. */
    private void writeFiles(Session session, String ditamapPath, String baseline, boolean flatFS, ZipOutputStream zip) throws Exception {
        // seen holds every path ever queued. names holds the entry names already written, because
        // ZipOutputStream throws on a duplicate entry name.
        Set<String> seen = new HashSet<>();
        Set<String> names = new HashSet<>();
        Deque<String> pending = new ArrayDeque<>();
        // getPath gives the node's own form of the path, so later seen checks compare like with
        // like. A missing map throws here and fails the job.
        pending.add(session.getNode(ditamapPath).getPath());
        seen.add(pending.peek());
        while (!pending.isEmpty()) {
            // poll takes the oldest entry, so the map is written first and then files in order of
            // distance from it.
            String path = pending.poll();
            Node file = session.getNode(path);
            // A version is looked up only when a baseline is given and the file is versionable.
            // When version is null, the working copy is used.
            Version version = baseline == null || !file.isNodeType("mix:versionable") ? null : NodeUtils.getNodeForWhichlabelExistsInNodeHistory(
                    session.getWorkspace().getVersionManager().getVersionHistory(path), baseline);
            Node content = version == null ? file : version.getFrozenNode();
            // With folders, /content/dam/docs/t.dita becomes docs/t.dita and /var/x.dita becomes
            // var/x.dita. With flatFS both become their bare file names, so two t.dita files in
            // different folders collide.
            String name = flatFS ? file.getName() : path.startsWith(DAM_ROOT) ? path.substring(DAM_ROOT.length()) : path.substring(1);
            // A file with no original binary is left out of the zip, but its links are still
            // followed if it is a DITA file.
            if (!content.hasProperty(ORIGINAL_DATA)) {
                log.warn("No file at {} to export", path);
            } else if (!names.add(name)) {
                log.warn("{} is left out: the export already has a file {}", path, name);
            } else {
                zip.putNextEntry(new ZipEntry(name));
                try (InputStream in = content.getProperty(ORIGINAL_DATA).getBinary().getStream()) {
                    IOUtils.copy(in, zip);
                }
                zip.closeEntry();
            }
            // Files without a DITA extension, such as images, are written but their contents are
            // not searched for links.
            if (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path))) {
                continue;
            }
            // With a version, the links are read as they stood in that version, not in the working
            // copy.
            MapWorkingCopyReferences references = version == null ? new MapWorkingCopyReferences(path, session)
                    : new MapVersionReferences(path, version.getName(), session);
            List<com.adobe.fmdita.uuid.Reference> links = references.getReferences();
            // A null list of links counts as no links.
            for (com.adobe.fmdita.uuid.Reference link : links == null ? Collections.<com.adobe.fmdita.uuid.Reference>emptyList() : links) {
                Node target = link.getNode(session);
                // seen.add fails for a path queued before, so a file linked many times, or through
                // a cycle, is exported once.
                if (target != null && seen.add(target.getPath())) {
                    pending.add(target.getPath());
                }
            }
        }
    }
}
