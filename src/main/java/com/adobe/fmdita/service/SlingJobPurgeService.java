/*
 * Removes one named queue's job node from the repository's cancelled or finished Sling job
 * folders. The two purge methods pass a fixed folder path to deletingJobsInQueue, which deletes
 * the child named by queueName and saves. setQueueName must therefore be called before either
 * purge, or nothing is removed.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = false, immediate = true)
@Service(SlingJobPurgeService.class)
@Properties({
    @Property(name = "service.description", value = "Guides Service To Purge Sling Jobs"),
    @Property(name = "service.vendor", value = "Adobe"),
    @Property(name = "process.label", value = "Guides Service To Purge Sling Jobs"), })
public class SlingJobPurgeService {

	public void purgeCancelledJobs() {
		this.deletingJobsInQueue("/var/eventing/jobs/cancelled");
	}

	public void purgeFinishedJobs() {
		this.deletingJobsInQueue("/var/eventing/jobs/finished");
	}
	private final Logger log = LoggerFactory.getLogger(this.getClass());

	// Shared by both purge paths; while blank, each purge call logs and returns without touching
	// the repository.
	private String queueName;

	@Reference
	ClosableResourceFactory closableResourceFactory;

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	// Opens a service-user resolver for this call and closes it on exit. Any exception, a null
	// session included, is caught and logged at debug level only, so callers get no signal of
	// failure.
	public void deletingJobsInQueue(String path) {
		try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser");) {

			ResourceResolver resolver = loggedInResolver.getResolver();
			Session session = resolver.adaptTo(Session.class);
			if (StringUtils.isBlank(queueName)) {
				log.info("please enter a queuename");
				return;
			}
			if (session.nodeExists(path)) {
				Node jobsNode = session.getNode(path);
				if (jobsNode.hasNode(queueName)) {
					Node queueNode = jobsNode.getNode(queueName);
					// Drops every job stored beneath the queue node; nothing is persisted until
					// the save that follows.
					queueNode.remove();
					session.save();
				} else {
					log.debug("{} could not be found under path ", queueName, path);
				}
			} else {
				log.debug("{} could not be found", path);
			}
		} catch (Exception e) {
			log.debug("unable to purge sling jobs ", e);
		}

	}

	protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
		this.closableResourceFactory = closableResourceFactory;
	}

	protected void unbindClosableResourceFactory(ClosableResourceFactory factory) {
		// Clears the field only when the departing instance is the bound one, so a late unbind of
		// a replaced factory leaves the new one in place.
		if (this.closableResourceFactory == factory) {
			this.closableResourceFactory = null;
		}
	}

}
