package com.adobe.fmdita.service;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Background scheduling of one-time runnables.
 */
public interface JobScheduler {

    /**
     * Schedules a one-time job to be executed in background.
     * @param runnable, the job/runnable to execute
     * @param configuration, the run-time configuration, as a key-value map, to pass to the runnable
     * @param startTime, the time for the job to start running
     * @param retries, The number of retries in case the scheduling fails
     * @param retryDelayInMillis, The time in milliseconds to wait between consecutive schedule attempts
     * @return Id of the scheduled job
     */
    String Schedule(org.apache.sling.commons.scheduler.Job runnable, Map<String, Serializable> configuration, Date startTime, String title, String options, int retries, long retryDelayInMillis);

    /**
     * Same as the other Schedule without the retry count and delay. The runnable type is fully
     * qualified because this package has its own Job interface.
     */
    String Schedule(org.apache.sling.commons.scheduler.Job runnable, Map<String, Serializable> configuration, Date startTime, String title, String options);
    /**
     * Un-schedule a job of given ID
     * @param jobId, the Id of the job to be cancelled or un-scheduled
     * @return true if successful. False otherwise.
     */
    boolean Unschedule(String jobId);

}
