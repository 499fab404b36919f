/*
 * Starts and tracks background jobs that build a zip export of a ditamap, and resolves the paths
 * the export flow needs. createExportJob queues a Sling job and returns its id with status
 * STARTED. getExportJobStatus later looks that id up again and turns the job's Sling state and
 * result message into a status and, on success, the export's repository path.
 * convertInputPathToNodePath turns an input reference into a node path, and
 * getNotificationRedirectionURI decides where an inbox notification should lead.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.common.ExportDitamapDto;
import com.adobe.fmdita.common.ExportDitamapDto.Status;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.Job.JobState;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ExportDitamapService.class)
@Properties(value = { @Property(name = Constants.SERVICE_DESCRIPTION, value = "Generate Ditamap Zip Exports"),
		@Property(name = Constants.SERVICE_VENDOR, value = "Adobe") })
public class ExportDitamapService {
	@Reference
	private JobManager jobManager;

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	/*
	 * Create Job to generate ditamap export and return job Id
	 */

	public ExportDitamapDto createExportJob(String ditamapPath, String baseline, String flatFS, String userId) {
		// baseline and flatFS go into the job only when they are non-empty, so a blank value means
		// the key is absent rather than present and blank.
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("ditamapPath", ditamapPath);
		if (!StringUtils.isEmpty(baseline)) {
			props.put("baseline", baseline);
		}
		if (!StringUtils.isEmpty(flatFS)) {
			props.put("flatFS", flatFS);
		}
		props.put("userId", userId);
		// The job is queued under this single topic, and getExportJobStatus reads its state back
		// later using the id returned here.
		Job job = jobManager.addJob("fmdita/report/generateExportZip", props);
		return new ExportDitamapDto(Status.STARTED, job.getId(), null, null);
	}

	public String convertInputPathToNodePath(Session session, String ditamapPathInput) throws RepositoryException {
		log.debug("input path received by servlet {} ", ditamapPathInput);
		// The input is resolved through the reference factory and the path of the node it points
		// to is returned; a RepositoryException from getNode reaches the caller.
		com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, ditamapPathInput);
		String ditamapPath = ref.getNode(session).getPath();
		log.debug("input path fixed for servlet {} ", ditamapPathInput);
		return ditamapPath;

	}

	// Returns the task's content path while that item still exists. If it is gone, the task is
	// first updated with a deleted-export description and a null content path, then saved, and the
	// task's inbox details URL is returned. Any exception along the way also yields that details
	// URL.
	public String getNotificationRedirectionURI(String taskId, ResourceResolver resolver) {
		try {
			Session session = resolver.adaptTo(Session.class);
			TaskManager taskManager = resolver.adaptTo(TaskManager.class);
			Task task = taskManager.getTask(taskId);
			String filePath = task.getContentPath();
			if (session.itemExists(filePath)) {
				return filePath;
			} else {
				task.setDescription("Map export has been deleted. Please download the map again");
				task.setContentPath(null);
				taskManager.saveTask(task);
				return "/libs/cq/inbox/content/inbox/details/task.html?item=" + taskId;
			}

		} catch (Exception e) {
			log.error("File Not Found", e);
			return "/libs/cq/inbox/content/inbox/details/task.html?item=" + taskId;

		}
	}

	public ExportDitamapDto getExportJobStatus(String jobId, Session session) {
		String filePath =null;
		Job job = jobManager.getJobById(jobId);
		Status status;
		String errorMessage = null;
		if (job != null) {
			JobState jobState = job.getJobState();
			// STOPPED is grouped with ACTIVE and QUEUED, so a stopped job is reported as
			// INPROGRESS rather than failed.
			if (jobState.equals(JobState.ACTIVE) || jobState.equals(JobState.QUEUED)
					|| jobState.equals(JobState.STOPPED)) {
				status = Status.INPROGRESS;
			} else if (jobState.equals(JobState.ERROR) || jobState.equals(JobState.DROPPED)
					|| jobState.equals(JobState.GIVEN_UP)) {
				// For failed states the job's result message is passed on as the error text.
				status = Status.FAILED;
				errorMessage = job.getResultMessage();
			} else {
				// Any other state counts as finished, and the result message is read as the export
				// file's path. If the item exists, the status is SUCCEED with that path. If it is
				// gone, or the existence check throws, the status is DELETED and the path is null.
				try {
					filePath = job.getResultMessage();
					if(session.itemExists(filePath)) {
						status = Status.SUCCEED;
					}
					else {
						status = Status.DELETED;
						filePath =null;
					}
				} catch (RepositoryException e) {
					status = Status.DELETED;
					filePath =null;
				}

			}
		} else {
			// No job is known under this id.
			status = Status.MISSING;
		}
		return new ExportDitamapDto(status, jobId, errorMessage, filePath);
	}

	// OSGi bind and unbind for the job manager. Unbind clears the field only when it still holds
	// the instance being unbound.
	protected void bindJobManager(JobManager jobManager) {
		this.jobManager = jobManager;
	}

	protected void unbindJobManager(JobManager jobManager) {
		if (this.jobManager == jobManager) {
			this.jobManager = null;
		}
	}

}
