/*
 * Removes stale replace-all log folders from the repository. It fills in the hooks of
 * PurgeServiceBase: the config node, the purge time and period from configuration, the default
 * cleanup path, the time property, the job title, the scheduler, and the resolver factory. The
 * cleanup job it returns logs in as a service user and calls purge with the job's configuration.
 * purge walks each child of the configured logs node and deletes the child when its logs.txt node
 * has a time property older than the purge period.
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
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true)
@Service(ReplaceAllLogFilePurgeService.class)
@Properties({
        @Property(name = Constants.SERVICE_DESCRIPTION, value = "Purge Generated replace All log files"),
        @Property(name = Constants.SERVICE_VENDOR, value = "Adobe") })
public class ReplaceAllLogFilePurgeService extends PurgeServiceBase{

    protected static final String REPLACE_ALL_PATH_PROP = "replace_all_path";
    protected static final String TITLE = "fmdita-replace-all-cleanup";
    protected static final String DEFAULT_CREATED_TIME_PROP = "jcr:created";
    // Number of removals between intermediate saves in purge. With 250 stale folders, saves happen
    // at 100 and 200, and the remaining 50 are saved after the loop.
    private static int saveInterval = 100;
    @Override
    @Activate
    public void activate(ComponentContext context){
        super.activate(context);
    }

    @Override
    @Deactivate
    public void deactivate() {
        super.deactivate();
    }

    @Override
    protected String getServiceName() {
        return "Temp Replace All Logs Purge Service";
    }

    @Reference
	JobScheduler scheduler;

    @Reference
    private ClosableResourceFactory closableResourceFactory;
    
    @Reference
    ConfigManagerUtil cfgMgr;

    @Override
    protected Node getOrCreateConfigNode(Session session) {
        Node node = null;
        try{
            // Missing folders along the path are created, and autosave is true. On failure the
            // error is logged and null is returned.
            node = JcrUtil.createPath("/var/dxml/cron-scheduler/replace_all_cleanup", "sling:OrderedFolder", "nt:unstructured", session, true);
        }catch (RepositoryException ex){
            log.error("Failed in creating config node for replace all service :: {}", ex.getMessage());
            log.debug("Failed in creating config node for replace all service :: {}", ex);
        }

        return node;
    }
    
    @Override
	protected String getPurgeTime() {
    	// Defaults to "0:00" when unset. A single leading zero is dropped only when the third
    	// character is a colon: "05:30" becomes "5:30" and "00:30" becomes "0:30", while "0:00"
    	// stays as it is.
    	String purgeTime = PropertiesUtil.toString(cfgMgr.getConfig("output.history.purgetime"), "0:00");
    	if(purgeTime.length() > 2 && purgeTime.charAt(0) == '0' && purgeTime.charAt(2) == ':') {
    		return purgeTime.substring(1);
    	}
    	return purgeTime;
	}

	@Override
	protected Long getPurgeDuration() {
		// The period is in days, since purge converts it with TimeUnit.DAYS. It defaults to 5.
		return PropertiesUtil.toLong(cfgMgr.getConfig("output.history.purgeperiod"), 5L);
	}

    @Override
    protected org.apache.sling.commons.scheduler.Job getCleanUpJob() {
        // The lambda's parameter is the scheduler's job context, and its configuration carries the
        // path and time-property keys that purge reads. The resolver is closed by
        // try-with-resources. Any exception is logged with its message only, so the run ends
        // without propagating.
        return job -> {
            log.info("Initiating Replace All Logs cleanup job at {}", new Date());
            try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")){
                ResourceResolver resolver = loggedInResolver.getResolver();
                Session session = resolver.adaptTo(Session.class);
                Map<String, Serializable> config = job.getConfiguration();
                purge(session, config);
            }catch (Exception e){
                log.error("Failed to execute Replace All Logs cleanup :: {}", e.getMessage());
            }
        };
    }


    @Override
    protected String getPathNodeProp() {
        return REPLACE_ALL_PATH_PROP;
    }

    @Override
    protected String getDefaultCleanupPath() {
        return "/var/dxml/temp/replaceall";
    }

    @Override
    protected String getJobTitle() {
        return TITLE;
    }

    @Override
    protected String getDefaultTimeProp() {
        return DEFAULT_CREATED_TIME_PROP;
    }

    @Override
    protected ClosableResourceFactory getClosableResourceFactory() {
        return closableResourceFactory;
    }

    @Override
    protected JobScheduler getScheduler() {
        return scheduler;
    }

    public void purge(Session session, Map<String, Serializable> config) throws RepositoryException {
        // Both keys must be present in the configuration. A missing one makes toString throw, and
        // the run ends in the lambda's catch.
        String logsPath = config.get(REPLACE_ALL_PATH_PROP).toString();
        String propName = config.get("time_prop").toString();
        Node logsNode = session.getNode(logsPath);
        NodeIterator iterator = logsNode.getNodes();
        // For example, 5 days becomes 432,000,000 ms.
        long duration = TimeUnit.DAYS.toMillis(getPurgeDuration());
        long allNodes = 0, removedNodes = 0;
        while (iterator.hasNext()) {
            Node node = iterator.nextNode();
            // Children without a logs.txt node are counted in allNodes but are never removed.
            Node logNode = node.hasNode("logs.txt") ? node.getNode("logs.txt") : null;
            allNodes += 1;
            if (logNode != null && isStale(logNode, propName, duration)) {
                removedNodes += 1;
                // The whole child folder is removed, not just its logs.txt node.
                node.remove();
                if (removedNodes % saveInterval == 0) {
                    session.save();
                }
            }
        }
        // Saves removals left over after the last multiple of saveInterval.
        if (session.hasPendingChanges()) {
            session.save();
        }
        log.info("Removed {} nodes out of {} temp replace all", removedNodes, allNodes);
    }

    // Returns true when the node's date property is older than now minus duration. If the property
    // can't be read, genTime stays at now and the node counts as not stale, so it is kept.
    // Example: with a 5-day duration, a node created 6 days ago is stale and one created 4 days
    // ago is not.
    boolean isStale(Node node, String propName, long duration) {
        long current = new Date().getTime();
        long genTime = current;
        try{
            genTime = node.getProperty(propName).getDate().getTimeInMillis();
        }catch(RepositoryException e){
            log.error("Unable to get temp replace all generated time property", e);
        }
        return genTime < (current - duration);
    }

    // OSGi bind and unbind pairs. Each unbind clears its field only when the field still holds the
    // instance being unbound, so a replacement bound earlier is not lost.
    protected void bindScheduler(JobScheduler scheduler) {
        this.scheduler = scheduler;
    }

    protected void unbindScheduler(JobScheduler scheduler) {
        if (this.scheduler == scheduler) {
            this.scheduler = null;
        }
    }

    protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    protected void unbindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        if (this.closableResourceFactory == closableResourceFactory) {
            this.closableResourceFactory = null;
        }
    }
    
    protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
        this.cfgMgr = cfgMgr;
    }

    protected void unbindCfgMgr(ConfigManagerUtil cfgMgr) {
        if (this.cfgMgr == cfgMgr) {
            this.cfgMgr = null;
        }
    }
}
