/*
 * Schedule builds fresh options for each attempt and retries a refused schedule call up to retries
 * more times, sleeping between tries. The short overload makes a single attempt. Unschedule
 * removes a job by the name that Schedule returned.
 */
package com.adobe.fmdita.service;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.scheduler.Job;
import org.apache.sling.commons.scheduler.ScheduleOptions;
import org.apache.sling.commons.scheduler.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JobScheduler over the Sling scheduler. The job runs once at its start time, or, when options
 * holds a scheduling (cron) expression, at each time that the expression gives. The title names
 * the scheduled job, and is its id.
 */
@Component
@Service(JobScheduler.class)
public class JobSchedulerImpl implements JobScheduler {

    private static final Logger log = LoggerFactory.getLogger(JobSchedulerImpl.class);

    @Reference
    private Scheduler scheduler;

    @Override
    public String Schedule(Job runnable, Map<String, Serializable> configuration, Date startTime, String title, String options,
                           int retries, long retryDelayInMillis) {
        // Without a title a random name is used, so the caller still gets an id for Unschedule.
        String name = title != null ? title : "fmdita-job-" + UUID.randomUUID();
        // There are retries + 1 attempts. With retries 2, schedule is called up to three times
        // with two sleeps between. A negative value makes no attempt and returns null.
        for (int attempt = 0; attempt <= retries; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(retryDelayInMillis);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and retrying stops, so the method returns
                    // null.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Blank options run the job once at startTime; any other value is passed as a cron
            // expression.
            ScheduleOptions scheduleOptions = StringUtils.isBlank(options) ? scheduler.AT(startTime) : scheduler.EXPR(options);
            if (scheduler.schedule(runnable, scheduleOptions.name(name).config(configuration))) {
                return name;
            }
            log.warn("Scheduling {} failed, attempt {} of {}", name, attempt + 1, retries + 1);
        }
        // Null when every attempt was refused or the wait was interrupted.
        return null;
    }

    @Override
    public String Schedule(Job runnable, Map<String, Serializable> configuration, Date startTime, String title, String options) {
        return Schedule(runnable, configuration, startTime, title, options, 0, 0);
    }

    @Override
    public boolean Unschedule(String jobId) {
        // False when the scheduler holds no job of that name.
        return scheduler.unschedule(jobId);
    }
}
