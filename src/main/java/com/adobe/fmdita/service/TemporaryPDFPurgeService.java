/*
 * Deletes aged temporary PDF nodes from one repository folder as a Sling scheduler job. It fills
 * in the PurgeServiceBase hooks with its own paths, job title, timestamp property and configured
 * schedule, and it supplies the job body. Each run opens a service-user session and calls purge
 * with the job's configuration map. purge checks the direct children of the configured folder,
 * removes those whose timestamp is older than the purge period in days, and saves once at the end.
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
import org.apache.sling.commons.scheduler.JobContext;
import org.osgi.service.component.ComponentContext;

/**
 * Purging pdf files generated using 'save as pdf'
 *
 */
@Component(immediate = true)
@Service(TemporaryPDFPurgeService.class)
@Properties({ 
	@Property(name = "service.description", value = "Purging 'save as pdf' temp pdfs"),
	@Property(name = "service.vendor", value = "Adobe"), })
public class TemporaryPDFPurgeService extends PurgeServiceBase{

	// Doubles as the key purge reads from the job configuration to find the folder to clean.
	protected static final String TEMP_PDF_PATH_PROP = "temp-pdf-path";
	protected static final String TITLE = "fmdita-temp-pdf-cleanup";
	// Default name of the date property whose age decides staleness; purge itself reads the name
	// from the time_prop configuration entry.
	protected static final String DEFAULT_CREATED_TIME_PROP = "jcr:created";
	
	private static final String TEMP_PDF_CLEANUP_PATH = "/var/dxml/cron-scheduler/temp_pdf_cleanup";
	protected static final String TEMP_PDF_PATH = "/var/dxml/temp/pdf";
	
	@Reference
	JobScheduler scheduler;

	@Reference
	private ClosableResourceFactory closableResourceFactory;

	@Reference
	ConfigManagerUtil cfgMgr;

	@Override
	@Activate
	public void activate(ComponentContext context) {
		super.activate(context);
	}
	
	@Override
	@Deactivate
	public void deactivate() {
		super.deactivate();
	}
	
	@Override
	protected String getServiceName() {
		return "Temp PDF Purge Service";
	}
	
	@Override
	protected Node getOrCreateConfigNode(Session session) {
		try {
			// Creates any missing ancestors as sling:OrderedFolder and the end node as
			// nt:unstructured, saving right away; on failure the error is logged and null is
			// returned.
			return JcrUtil.createPath(TEMP_PDF_CLEANUP_PATH, "sling:OrderedFolder", "nt:unstructured", session, true);
		} catch (RepositoryException ex) {
			log.error("Failed in creating config node for pdf purge service :: {}", ex.getMessage());
		}
		return null;
	}

	@Override
	protected String getPurgeTime() {
		// Default is 0:00. A value with a zero first character and a colon third loses that zero,
		// so 05:30 becomes 5:30 and 00:00 becomes 0:00. The value 0:00 itself has its colon second
		// and passes through unchanged.
		String purgeTime = PropertiesUtil.toString(cfgMgr.getConfig("output.history.purgetime"), "0:00") ;
		if(purgeTime.length() > 2 && purgeTime.charAt(0) == '0' && purgeTime.charAt(2) == ':') {
			// drop the leading zero of the hour
			return purgeTime.substring(1);
		}else {
			return purgeTime;
		}
	}
	
	@Override
	protected Long getPurgeDuration() {
		// Number of days a PDF is kept, defaulting to 5; purge converts it to milliseconds.
		return PropertiesUtil.toLong(cfgMgr.getConfig("output.history.purgeperiod"), 5);
	}

	@Override
	protected org.apache.sling.commons.scheduler.Job getCleanUpJob() {
		// Each run gets its own service-user resolver, closed when the run ends; any exception is
		// logged by message only and not rethrown.
		return (JobContext context) -> {
			log.info("Initiating PDF cleanup job at {}", new Date());
			try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser");) {
				ResourceResolver resolver = loggedInResolver.getResolver();
				Session session = resolver.adaptTo(Session.class);
				Map<String, Serializable> config = context.getConfiguration();
				purge(session, config);
			} catch (Exception e) {
				log.error("Failed to execute PDF cleanup :: {}", e.getMessage());
			}
		};
	}

	@Override
	protected String getPathNodeProp() {
		return TEMP_PDF_PATH_PROP;
	}

	@Override
	protected String getDefaultCleanupPath() {
		return TEMP_PDF_PATH;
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
		return this.closableResourceFactory;
	}

	@Override
	protected JobScheduler getScheduler() {
		return this.scheduler;
	}

	// Both configuration entries must be present, since a missing one makes toString throw. Only
	// direct children of the folder are examined. Removals are saved together, so an exception
	// before the save leaves this run's removals unsaved.
	public void purge(Session session, Map<String, Serializable> config) throws RepositoryException {
		String pdfsPath = config.get(TEMP_PDF_PATH_PROP).toString();
		String propName = config.get("time_prop").toString();
		
		Node pdfsNode = session.getNode(pdfsPath);
		NodeIterator iterator = pdfsNode.getNodes();
		
		// With the default of 5 days this is 432,000,000 ms.
		long duration = TimeUnit.DAYS.toMillis(getPurgeDuration());
		long allNodes = 0;
		long removedNodes = 0;
		
		while (iterator.hasNext()) {
			Node node = iterator.nextNode();
			allNodes++;
			if (isStale(node, propName, duration)) {
				++removedNodes;
				node.remove();
			}
		}
		session.save();
		log.info("Removed {} nodes out of {} temp pdf", removedNodes, allNodes);
	}

	// A node is stale only when its timestamp is strictly earlier than now minus the duration.
	// With 5 days, a node created 6 days ago is removed and one created 4 days ago is kept. If the
	// property is missing or unreadable, the timestamp stays at now and the node is kept.
	boolean isStale(Node node, String propName, long duration) {
		long current = new Date().getTime();
		long genTime = current;
		try {
			genTime = node.getProperty(propName).getDate().getTimeInMillis();
		} catch (RepositoryException e) {
			log.error("Unable to get temp pdf generated time property", e);
		}		
		return genTime < current - duration;
	}

	@SuppressWarnings("unused")
	protected void bindScheduler(JobScheduler scheduler) {
		this.scheduler = scheduler;
	}
	
	protected void unbindScheduler(JobScheduler scheduler) {
		// Clears the reference only if the departing scheduler is the bound one, so unbinding a
		// replaced instance does not wipe the new one; the other unbind methods follow the same
		// rule.
		if (this.scheduler == scheduler) {
			this.scheduler = null;
		}
	}
	
	@SuppressWarnings("unused")
	protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
		this.closableResourceFactory = closableResourceFactory;
	}
	
	protected void unbindClosableResourceFactory(ClosableResourceFactory factory) {
		if (this.closableResourceFactory == factory) {
			this.closableResourceFactory = null;
		}
	}
	
	@SuppressWarnings("unused")
	protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
		this.cfgMgr = cfgMgr;
	}
	
	protected void unbindCfgMgr(ConfigManagerUtil util) {
		if (this.cfgMgr == util) {
			this.cfgMgr = null;
		}
	}
}
