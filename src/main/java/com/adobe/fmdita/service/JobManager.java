/*
 * Creates jobs with a new or given UUID and looks them up by UUID.
 */
package com.adobe.fmdita.service;

import java.util.UUID;

public interface JobManager {

	Job createNewJob();
	Job createNewJob(UUID jobId);
	Job getJob(UUID jobId);

}
