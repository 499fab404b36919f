package com.adobe.fmdita.service;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.NodeUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the scheduled purges. On activation it reads the folder to purge and the date property
 * to judge by from the purge's configuration node (else the defaults), and schedules the clean-up
 * job daily at the purge time (H:mm) with both in its configuration. The job runs with the
 * service user's resolver.
 */
public abstract class PurgeServiceBase {

    protected static final String TIME_PROP = "time_prop";

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private String jobId;

    public void activate(ComponentContext context) {
        try (ClosableResolver loggedInResolver = getClosableResourceFactory().getResolver("fmdita-serviceuser")) {
            Session session = loggedInResolver.getResolver().adaptTo(Session.class);
            Node configNode = getOrCreateConfigNode(session);
            String path = NodeUtils.getStringProperty(configNode, getPathNodeProp(), getDefaultCleanupPath());
            String timeProp = NodeUtils.getStringProperty(configNode, TIME_PROP, getDefaultTimeProp());
            Map<String, Serializable> config = new HashMap<>();
            config.put(getPathNodeProp(), path);
            config.put(TIME_PROP, timeProp);

            String[] time = getPurgeTime().split(":");
            int hour = Integer.parseInt(time[0].trim());
            int minute = Integer.parseInt(time[1].trim());
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, hour);
            start.set(Calendar.MINUTE, minute);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            if (!start.after(Calendar.getInstance())) {
                start.add(Calendar.DATE, 1);
            }
            // Daily at the purge time, from its next occurrence on.
            String expression = String.format("0 %d %d * * ?", minute, hour);
            jobId = getScheduler().Schedule(getCleanUpJob(), config, start.getTime(), getJobTitle(), expression);
            log.info("{} purges {} daily at {}, next at {}", getServiceName(), path, getPurgeTime(), start.getTime());
        } catch (Exception e) {
            log.error("Unable to schedule the {}", getServiceName(), e);
        }
    }

    public void deactivate() {
        if (jobId != null) {
            getScheduler().Unschedule(jobId);
            jobId = null;
        }
    }

    protected abstract String getServiceName();

    /** The node whose properties may override the purged path and the date property; null if it can't be made. */
    protected abstract Node getOrCreateConfigNode(Session session);

    /** H:mm */
    protected abstract String getPurgeTime();

    /** Days that an item is kept. */
    protected abstract Long getPurgeDuration();

    protected abstract org.apache.sling.commons.scheduler.Job getCleanUpJob();

    /** The name of the path's key, both on the configuration node and in the job's configuration. */
    protected abstract String getPathNodeProp();

    protected abstract String getDefaultCleanupPath();

    protected abstract String getJobTitle();

    protected abstract String getDefaultTimeProp();

    protected abstract ClosableResourceFactory getClosableResourceFactory();

    protected abstract JobScheduler getScheduler();
}
