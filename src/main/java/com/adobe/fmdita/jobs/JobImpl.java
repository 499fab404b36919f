package com.adobe.fmdita.jobs;

import com.adobe.fmdita.service.Job;

import java.util.UUID;

/**
 * A job with its id and its state flags. Every flag starts false, because callers unbox them.
 */
public class JobImpl implements Job {

	private final UUID id;
	private Boolean cancellable = Boolean.FALSE;
	private Boolean cancelled = Boolean.FALSE;
	private Boolean cancellationRequested = Boolean.FALSE;
	private Boolean done = Boolean.FALSE;
	private Boolean failed = Boolean.FALSE;
	private Boolean transactionable = Boolean.FALSE;

	public JobImpl(UUID id) {
		this.id = id;
	}

	@Override
	public Boolean isCancellable() {
		return cancellable;
	}

	@Override
	public void setCancellable(Boolean cancellable) {
		this.cancellable = cancellable;
	}

	@Override
	public Boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled() {
		this.cancelled = Boolean.TRUE;
	}

	@Override
	public Boolean isCancellationRequested() {
		return cancellationRequested;
	}

	/** Asks the job to stop; it stops at its next Job.cancelIfRequired when it is cancellable. */
	@Override
	public void cancelJob() {
		this.cancellationRequested = Boolean.TRUE;
	}

	@Override
	public Boolean isDone() {
		return done;
	}

	@Override
	public void setDone(Boolean done) {
		this.done = done;
	}

	@Override
	public Boolean isFailed() {
		return failed;
	}

	@Override
	public void setFailed(Boolean failed) {
		this.failed = failed;
	}

	@Override
	public UUID getJobId() {
		return id;
	}

	@Override
	public Boolean isTransactionable() {
		return transactionable;
	}

	@Override
	public void setTransactionable(Boolean transactionable) {
		this.transactionable = transactionable;
	}
}
