/*
 * Declares the flags of a trackable, cancellable job, plus a static helper that turns a pending
 * cancellation request into an exception.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.exception.JobCancelledException;

import java.util.UUID;

public interface Job {

	Boolean isCancellable();

	void setCancellable(Boolean cancellable);

	Boolean isCancelled();

	void setCancelled();

	Boolean isCancellationRequested();

	void cancelJob();

	Boolean isDone();

	void setDone(Boolean done);

	Boolean isFailed();

	void setFailed(Boolean failed);

	UUID getJobId();

	Boolean isTransactionable();

	void setTransactionable(Boolean transactionable);

	/**
	 * Acts only when job is non-null, cancellable, and has a cancellation request. It then marks
	 * the job cancelled and throws, so the caller's work unwinds at this point.
	 */
	static void cancelIfRequired(Job job) throws JobCancelledException {
		if (job != null && job.isCancellable() && job.isCancellationRequested()) {
			job.setCancelled();
			throw new JobCancelledException();
		}
	}
}
