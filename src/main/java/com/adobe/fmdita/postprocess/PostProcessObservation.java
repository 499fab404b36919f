/*
 * Collects post-processing requests into one shared queue that worker threads drain. Requests come
 * from resource events on original renditions under /content/dam and from Sling jobs created by
 * the workflow initiator. activate copies configuration into static settings and ensures the
 * /var/dxml child nodes exist. It then registers for topology updates; the base class uses these
 * to start or stop workers through initThreads and deinitThreads. Two extra event topics add or
 * remove ignored path prefixes, which suppress queueing. The queue and the processing array are
 * shared with PostProcessService workers and guarded by the queue's monitor.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.TopologyUpdateProvider;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.DefaultDualMapDataStore;
import com.adobe.fmdita.uuid.concrete.ParentMapsIndexedReferenceCache;
import com.adobe.fmdita.uuid.concrete.ReferenceCache;
import com.day.cq.workflow.WorkflowService;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.mime.MimeTypeService;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * Event handler for DITA renditions under /content/dam that sets up the post processing
 * configuration and worker threads.
 */
@Component(immediate = true, metatype = true)
@Service
@Properties(
        {@Property(name = "event.filter", value = "(|(path=/content/dam/*/jcr:content/renditions/original/jcr:content)(purpose=addremovepath))"),
         @Property(name = "event.topics", value = {"org/apache/sling/api/resource/Resource/ADDED",
                 "org/apache/sling/api/resource/Resource/CHANGED", "org/apache/sling/api/resource/Resource/REMOVED",
                 PostProcessObservation.ADD_IGNORE_PATH, PostProcessObservation.REMOVE_IGNORE_PATH}),
         @Property(name = JobConsumer.PROPERTY_TOPICS, value = PostProcessObservation.JOB_TOPIC)}
)
public class PostProcessObservation extends PostProcessObservationBase
        implements EventHandler, JobConsumer {

    // These property keys are read in activate as Boolean values from the component properties and
    // pushed into static settings.
    @Property(boolValue = false, label = "Dynamic Post Processing", description = "Post Process files on demand if they have not been post processed already")
    private static final String DYNAMIC_POSTPROCESSING = "dynamic.postprocessing";

    @Property(boolValue = false, label = "Dynamic Outrefs", description = "Parse DITA files to fetch outrefs if post processing data is not available")
    private static final String DYNAMIC_OUTREFS = "dynamic.outrefs";

    @Property(boolValue = true, label = "Version Creation", description = "Enable creation of 1.0 version for uploaded DITA files")
    private static final String VERSION_CREATION = "version.creation";

    @Property(boolValue = true, label = "DAM Update Asset", description = "Call DAM Update Asset on uploaded DITA files")
    private static final String DAM_UPDATE_ASSET = "dam.update.asset";

    @Property(boolValue = true, label = "Postprocess timestamp verification", description = "Verify postprocessing timestamp to validate " +
            "postprocessing data")
    private static final String PP_TIMESTAMP = "timestamp.postprocessing";

    @Property(boolValue = false, label = "Set ditamaps updated on topic updates", description = "Set/update 'contentLastModified' property on " +
            "ditamaps when referenced content is updated.")
    private static final String SET_MAPS_UPDATED = "postprocessing.setmapsupdated";

    // Events on these two topics carry a path prefix in their "path" property instead of a
    // rendition to process.
    public static final String ADD_IGNORE_PATH = "com/adobe/fmdita/postprocess/add/ignored/path";
    public static final String REMOVE_IGNORE_PATH = "com/adobe/fmdita/postprocess/remove/ignored/path";
    public static final String EVENT_PURPOSE_KEY = "purpose";
    public static final String EVENT_PURPOSE_ADD_REMOVE = "addremovepath";
    public static final String JOB_TOPIC = "com/adobe/dxml/postprocess";

    @org.apache.felix.scr.annotations.Reference
    protected ResourceResolverFactory resolverFactory;

    @org.apache.felix.scr.annotations.Reference
    ConfigManagerUtil cfgMgr;

    @org.apache.felix.scr.annotations.Reference
    EventAdmin eventAdmin;

    @org.apache.felix.scr.annotations.Reference
    WorkflowService wfservice;

    @org.apache.felix.scr.annotations.Reference
    MimeTypeService mimeTypeService;


    @org.apache.felix.scr.annotations.Reference
    TopologyUpdateProvider topology;


    // Read from configuration in activate and copied into every Command this component builds.
    private boolean moveOldOnDuplicateUuid;
    // FIFO of pending tasks. Producers add under the queue's monitor and call notifyAll; workers
    // wait on the same monitor.
    private final ArrayDeque<PostProcess> queue = new ArrayDeque<>();

    // One slot per worker holding the payload path it is handling. Workers skip queued tasks whose
    // path occupies another slot, so one path is never processed by two workers at once.
    private String[] processing;

    private int threadPoolSize;
    private Thread[] threads;
    private PostProcessService[] tasks;
    // Path prefixes whose requests are dropped. Created in activate.
    private Set<String> ignoredPaths;

    /**
     * Activation of the OSGi component. Reads the configuration and makes sure the
     * nodes used for post processing data exist under /var/dxml.
     */
    @Activate
    public void activate(Map<String, Object> properties) {
        // If any step throws, the rest is skipped, including the topology registration at the end,
        // and only a warning is logged. The service resolver is closed in every case.
        try (ClosableResolver cResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
            // Defaults to true. The base class combines this with cluster leadership to decide
            // whether workers run.
            isEnabled = PropertiesUtil.toBoolean(cfgMgr.getConfig("postprocess.enablelaunchers"), true);
            moveOldOnDuplicateUuid = PropertiesUtil.toBoolean(cfgMgr.getConfig("uuid.duplicate.move.old"), false);
            ReferenceManagement.setEventAdmin(eventAdmin);
            ReferenceManagement.setValidateEvents((Boolean) properties.get(DYNAMIC_POSTPROCESSING));
            ReferenceManagement.setParseIfNoReference((Boolean) properties.get(DYNAMIC_OUTREFS));
            ReferenceManagement.setDAMUpdateAsset((Boolean) properties.get(DAM_UPDATE_ASSET));
            ReferenceManagement.setVersionCreation((Boolean) properties.get(VERSION_CREATION));
            ReferenceManagement.setPostprocessTimestamp((Boolean) properties.get(PP_TIMESTAMP));
            PostProcessTasks.setShouldUpdateMaps((Boolean) properties.get(SET_MAPS_UPDATED));

            ResourceResolver adminresolver = cResolver.getResolver();
            Session session = adminresolver.adaptTo(Session.class);
            // reviews must exist before reviews/paths is created two lines below. getOrAddNode
            // leaves existing nodes untouched, so repeated activation is harmless.
            JcrUtils.getOrAddNode(session.getNode("/var/dxml"), "reviews", "nt:unstructured");
            JcrUtils.getOrAddNode(session.getNode("/var/dxml"), "translationMap", "nt:unstructured");
            JcrUtils.getOrAddNode(session.getNode("/var/dxml/reviews"), "paths", "nt:unstructured");

            // UUID mode initialises its data stores and caches instead of the path-based
            // references and parent-map nodes.
            // File names are read as UUIDs in UUID mode only.
            ReferenceFactory.setUuidRegex(Environment.isUUID()
                    ? PropertiesUtil.toStringArray(cfgMgr.getConfig("uuid.regex"), new String[0]) : new String[0]);
            if (Environment.isUUID()) {
                DefaultDualMapDataStore.init(session);
                ReferenceCache.init(session);
                ParentMapsIndexedReferenceCache.init(session);

            } else {
                JcrUtils.getOrAddNode(session.getNode("/var/dxml"), "references", "nt:unstructured");
                JcrUtils.getOrAddNode(session.getNode("/var/dxml"), "parent-maps", "nt:unstructured");
                JcrUtils.getOrAddNode(session.getNode("/var/dxml"), "direct-parent-maps", "nt:unstructured");
            }
            // One save persists every node created above, for both the UUID and the path-based
            // modes.
            session.save();
            ignoredPaths = new HashSet<>();
            // Registered last, after ignoredPaths exists, because the callback can start workers
            // that queue requests and check that set.
            topology.onTopologyUpdate(this::updatePostProcessingStatus);
        } catch (Exception e) {
            log.warn("Error: Unable to start post processing service due to ", e);
        }
    }

    // Starts one worker. Each worker gets its index as its slot in the shared processing array and
    // shares the same queue.
    @Override
    public void initThreads() {
        threadPoolSize = 1;
        processing = new String[threadPoolSize];
        threads = new Thread[threadPoolSize];
        tasks = new PostProcessService[threadPoolSize];

        for (int i = 0; i < threadPoolSize; i++) {
            tasks[i] = new PostProcessService(i, queue, processing);
            threads[i] = new Thread(tasks[i], "PThread" + i);
            threads[i].start();
        }
    }

    // Sets every worker's stop flag first, then wakes all waiters so each one rechecks the flag.
    // Without the notify, a worker blocked in wait would never return and join would hang. If
    // threads were never started, threadPoolSize is still zero and both loops do nothing.
    @Override
    public void deinitThreads() {
        for (int i = 0; i < threadPoolSize; i++) {
            try {
                tasks[i].abort();
            } catch (Exception e) {
                log.warn("Error: Current thread was interruped", e);
            }
        }
        synchronized (queue) {
            queue.notifyAll();
        }
        for (int i = 0; i < threadPoolSize; i++) {
            try {
                threads[i].join();
            } catch (Exception e) {
                log.warn("Error: Current thread was interruped", e);
            }
        }
    }

    public WorkflowService getWfService() {
        return wfservice;
    }

    public Boolean getMoveOldOnDuplicateUuid() {
        return moveOldOnDuplicateUuid;
    }

    public MimeTypeService getMimeTypeService() {
        return mimeTypeService;
    }

    public ResourceResolverFactory getResolverFactory() {
        return resolverFactory;
    }


    // Builds a Command from the event or job fields plus the services and settings this component
    // holds.
    public Command getNewCommand(String path, String topic, String userid, String resourceType) {
        return new Command().setPayload(path).setOperation(topic)
                .setResourceResolverFactory(getResolverFactory())
                .setWorkflowService(getWfService()).setMoveOldOnDuplicateUuid(getMoveOldOnDuplicateUuid())
                .setMimeTypeService(getMimeTypeService())
                .setUserid(userid).setResourceType(resourceType);
    }

    public String extractInfoFromEvent(Event event, String key) {
        return (String) event.getProperty(key);
    }

    /**
     * Queues the post-processing of a file's resource event, or adds or removes an ignored
     * path.
     */
    @Override
    public void handleEvent(Event event) {
        String path = extractInfoFromEvent(event, "path");
        // The two ignore-path topics only edit the prefix set. Every other topic becomes a queued
        // command, with userid and resourceType taken from the event's properties.
        if (ADD_IGNORE_PATH.equals(event.getTopic())) {
            addIgnoredPath(path);
        } else if (REMOVE_IGNORE_PATH.equals(event.getTopic())) {
            removeIgnoredPath(path);
        } else {
            queue(getNewCommand(path, event.getTopic(), extractInfoFromEvent(event, "userid"),
                    extractInfoFromEvent(event, "resourceType")));
        }
    }

    /**
     * The job of the workflow step "DXML Post Process Initiator" joins the same queue.
     */
    @Override
    public JobResult process(Job job) {
        // Reads the payload, topic and last_modified_user keys written by PostProcessJobInitiator.
        // OK is returned even when queue drops the command.
        queue(getNewCommand(job.getProperty("payload", String.class), job.getProperty("topic", String.class),
                job.getProperty("last_modified_user", String.class), null));
        return JobResult.OK;
    }

    private void queue(Command command) {
        // Requests are dropped while this node is inactive, when there is no payload, or when the
        // payload starts with an ignored prefix.
        if (!isActivated || command.getPayload() == null || isPathIgnored(command.getPayload())) {
            return;
        }
        synchronized (queue) {
            // notifyAll rather than notify, since several workers may be waiting and each one
            // rechecks which paths are free.
            queue.add(new PostProcess(command));
            queue.notifyAll();
        }
    }

    /**
     * Deactivation of the OSGi component. Stops the worker threads and wakes up
     * anything still waiting on the queue.
     */
    @Deactivate
    public void deactivate(Map<String, Object> properties) {
        deinitThreads();
        synchronized (queue) {
            queue.notifyAll();
        }
    }


    boolean isPathIgnored(String path) {
        // Plain string prefix test: an ignored /content/dam/a also matches
        // /content/dam/a.dita/jcr:content.
        return ignoredPaths.stream().anyMatch(t -> path.startsWith(t));
    }

    // These two methods synchronize on this component, not on the queue.
    synchronized void removeIgnoredPath(String path) {
        log.debug("Removing ignore path : {}", path);
        ignoredPaths.remove(path);
    }

    synchronized void addIgnoredPath(String path) {
        log.debug("Adding ignore path : {}", path);
        ignoredPaths.add(path);
    }

    // For the two update-asset launcher configs that exist, rewrites the glob so the launchers
    // skip DAM paths containing .dita, .ditamap or .xml. On failure, pending changes are discarded
    // with refresh(false) before the warning is logged.
    public void disableDamUpdateAsset(Session session) {
        String[] names = {"update_asset_create", "update_asset_mod"};
        try {
            Node root = session.getNode("/libs/settings/workflow/launcher/config");
            for (int i = 0; i < names.length; i++) {
                if (root.hasNode(names[i])) {
                    root.getNode(names[i]).setProperty("glob", "/content/dam(?!.*\\.dita|.*\\.ditamap|.*\\.xml)(/((?!/subassets).)*/)renditions/original");
                }
            }
            session.save();
        } catch (Exception e) {
            try {
                session.refresh(false);
            } catch (Exception e1) {
            }
            log.warn("Error: Unable to disable dam update asset workflows", e);
        }
    }


    // Each unbind clears its field only if the departing service is the bound one.
    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        if (this.resolverFactory == factory) {
            this.resolverFactory = null;
        }
    }

    protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
        this.cfgMgr = cfgMgr;
    }

    protected void unbindCfgMgr(ConfigManagerUtil util) {
        if (this.cfgMgr == util) {
            this.cfgMgr = null;
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }

    protected void bindWfservice(WorkflowService wfservice) {
        this.wfservice = wfservice;
    }


    protected void unbindWfservice(WorkflowService service) {
        if (this.wfservice == service) {
            this.wfservice = null;
        }
    }

    protected void bindMimeTypeService(MimeTypeService mimeTypeService) {
        this.mimeTypeService = mimeTypeService;
    }


    protected void unbindMimeTypeService(MimeTypeService service) {
        if (this.mimeTypeService == service) {
            this.mimeTypeService = null;
        }
    }

    protected void bindTopology(TopologyUpdateProvider topology) {
        this.topology = topology;
    }

    protected void unbindTopology(TopologyUpdateProvider provider) {
        if (this.topology == provider) {
            this.topology = null;
        }
    }

}
