/*
 * Deletes old children of an exports folder in the repository on a schedule. activate and
 * deactivate delegate to PurgeServiceBase, and the overridden protected methods supply it with the
 * service name, default folder, config node, scheduler, purge period, time of day and cleanup job.
 * The job opens a resolver for the fmdita-serviceuser service user and reads the folder path and
 * time property name from its configuration. It then calls purge, which removes each direct child
 * whose time stamp is older than the configured number of days and saves once.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true)
@Service(ExportDitamapPurgeService.class)
@Properties(
        {
                @Property(name = "service.description", value = "Purge Generated Ditamap Zip Exports"),
                @Property(name = "service.vendor", value = "Adobe"),
        }
)
public class ExportDitamapPurgeService extends PurgeServiceBase {

    // Also the key that purge reads from the job configuration to find the exports folder path.
    protected final static String EXPORTS_PATH_PROP = "exports_path";
    protected final static String TITLE = "fmdita-export-cleanup";
    // Returned by getDefaultTimeProp. purge itself reads the property name from the job
    // configuration under "time_prop".
    protected final static String DEFAULT_CREATED_TIME_PROP = "jcr:created";

    @Reference
    JobScheduler scheduler;

    @Reference
    ConfigManagerUtil cfgMgr;

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    public ExportDitamapPurgeService() {
        super();
    }


    @Activate
    public void activate(final ComponentContext context) {
        super.activate(context);
    }


    @Deactivate
    public void deactivate() {
         super.deactivate();
    }


    @Override
    protected String getServiceName() {
        return "Export Ditamap Purge Service";
    }


    @Override
    protected String getPathNodeProp() {
        return ExportDitamapPurgeService.EXPORTS_PATH_PROP;
    }


    @Override
    protected String getDefaultCleanupPath() {
        return "/var/dxml/exports";
    }


    @Override
    protected ClosableResourceFactory getClosableResourceFactory() {
        return this.closableResourceFactory;
    }


    @Override
    protected JobScheduler getScheduler() {
        return this.scheduler;
    }


    @Override
    protected String getJobTitle() {
        return ExportDitamapPurgeService.TITLE;
    }


    @Override
    protected String getDefaultTimeProp() {
        return ExportDitamapPurgeService.DEFAULT_CREATED_TIME_PROP;
    }


    @Override
    protected Long getPurgeDuration() {
        // The value is in days, which purge converts with TimeUnit.DAYS. It falls back to 5 when
        // the config value is missing or cannot be converted to a long.
        return PropertiesUtil.toLong(this.cfgMgr.getConfig(Constants.OUTPUT_PURGE_PERIOD_KEY), 5L);
    }


    @Override
    protected String getPurgeTime() {
        String purgeTime = PropertiesUtil.toString(this.cfgMgr.getConfig(Constants.OUTPUT_PURGE_TIME_KEY), Constants.OUTPUT_PURGE_TIME_DEFAULT);
        // Strip starting zero of hours
        if (purgeTime.length() > 2 && purgeTime.charAt(0) == '0' && purgeTime.charAt(2) == ':') {
            // "05:30" becomes "5:30", while "12:00" and "0:00" are kept as is. The length check
            // keeps charAt(2) in range for short values.
            purgeTime = purgeTime.substring(1);
        }
        return purgeTime;
    }


    @Override
    protected Node getOrCreateConfigNode(final Session session) {
        Node configNode = null;
        try {
            // Creates any missing nodes on the path, with sling:OrderedFolder in between and an
            // nt:unstructured leaf, and saves at once. On failure the error is logged and null is
            // returned.
            configNode = JcrUtil.createPath("/var/dxml/cron-scheduler/export_ditamap_cleanup", "sling:OrderedFolder", "nt:unstructured", session, true);
        } catch (final RepositoryException ex) {
            log.error("Failed in creating config node for export ditamap purge service :: {}", ex.getMessage());
        }
        return configNode;
    }


    @Override
    protected org.apache.sling.commons.scheduler.Job getCleanUpJob() {
        // Each run opens its own resolver in try-with-resources, so it is closed whether purge
        // succeeds or throws. Exceptions are logged and not rethrown.
        return jobContext -> {
            log.info("Initiating export ditamap cleanup job at {}", new Date());
            try (final ClosableResolver loggedInResolver = this.closableResourceFactory.getResolver("fmdita-serviceuser")) {
                final ResourceResolver resolver = loggedInResolver.getResolver();
                final Session session = resolver.adaptTo(Session.class);
                final Map<String, Serializable> config = jobContext.getConfiguration();

                purge(session, config);
            } catch (final Exception e) {
                log.error("Failed to execute Export Ditamap cleanup :: {}", e.getMessage());
            }
        };

    }

    void purge(Session session, final Map<String, Serializable> config) throws RepositoryException {
        // Both configuration keys must be present. A missing key makes toString throw, and the
        // job's catch block logs that failure.
        final String exportsPath = config.get(EXPORTS_PATH_PROP).toString();
        final String propName = config.get("time_prop").toString();
        final Node exportsNode = session.getNode(exportsPath);
        NodeIterator iterator = exportsNode.getNodes();
        // The default 5 days becomes 432,000,000 ms.
        final long duration = TimeUnit.DAYS.toMillis(getPurgeDuration());
        long allNodes = 0;
        long removedNodes = 0;

        while(iterator.hasNext()){
            final Node node = iterator.nextNode();
            allNodes++;
            if(isStale(node, propName, duration)) {
                removedNodes++;
                // Removals stay pending in the session until the single save after the loop.
                node.remove();
            }
        }
        // One save persists every removal from this run together.
        session.save();
        log.info("Removed {} nodes out of {} export nodes.", removedNodes, allNodes);
    }

    // A node is stale only when its time stamp is strictly older than now minus duration. With a
    // 5-day duration, a node created 6 days ago is removed and one created 4 days ago is kept.
    boolean isStale(Node node, final String propName, final long duration){
        final long current = new Date().getTime();
        // Starting from the current time means that a node whose property is missing or unreadable
        // is never judged stale, so it is kept.
        long genTime = current;
        try {
            genTime = node.getProperty(propName).getDate().getTimeInMillis();
        } catch (RepositoryException e) {
           log.error("Unable to get export node generated time property", e);
        }
        return genTime < (current - duration);
    }

    // Reference binding hook, which stores the scheduler service.
    protected void bindScheduler(final JobScheduler scheduler) {
        this.scheduler = scheduler;
    }

    // Clears the field only when it still holds the instance being unbound, so a newer binding is
    // not lost. The other unbind methods follow the same rule.
    protected void unbindScheduler(final JobScheduler scheduler) {
        if (this.scheduler == scheduler) {
            this.scheduler = null;
        }
    }

    protected void bindCfgMgr(final ConfigManagerUtil cfgMgr) {
        this.cfgMgr = cfgMgr;
    }

    protected void unbindCfgMgr(final ConfigManagerUtil cfgMgr) {
        if(this.cfgMgr == cfgMgr){
            this.cfgMgr = null;
        }
    }

    protected void bindClosableResourceFactory(final ClosableResourceFactory closableResourceFactory){
        this.closableResourceFactory = closableResourceFactory;
    }

    protected void unbindClosableResourceFactory(final ClosableResourceFactory closableResourceFactory){
        if(this.closableResourceFactory == closableResourceFactory){
            this.closableResourceFactory = null;
        }
    }

}
