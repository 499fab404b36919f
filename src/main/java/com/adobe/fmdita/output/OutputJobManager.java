package com.adobe.fmdita.output;

import com.adobe.fmdita.service.JobManager;

import java.util.Collection;
import java.util.UUID;

/**
 * Creates, looks up and lists the publishing jobs of this instance.
 */
public interface OutputJobManager extends JobManager {

	@Override
	OutputJob createNewJob();

	@Override
	OutputJob createNewJob(UUID jobId);

	@Override
	OutputJob getJob(UUID jobId);

	/** Every job created here, running or ended. */
	Collection<OutputJob> getAllJobs();
}
