package com.adobe.fmdita.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Keeps the publishing jobs of this instance in memory, by id.
 */
@Component
@Service(OutputJobManager.class)
public class OutputJobManagerImpl implements OutputJobManager {

	private final Map<UUID, OutputJob> jobs = new ConcurrentHashMap<>();

	@Override
	public OutputJob createNewJob() {
		return createNewJob(UUID.randomUUID());
	}

	/** A job that already has this id is kept and returned. */
	@Override
	public OutputJob createNewJob(UUID jobId) {
		return jobs.computeIfAbsent(jobId, OutputJob::new);
	}

	@Override
	public OutputJob getJob(UUID jobId) {
		return jobId == null ? null : jobs.get(jobId);
	}

	@Override
	public Collection<OutputJob> getAllJobs() {
		return new ArrayList<>(jobs.values());
	}
}
