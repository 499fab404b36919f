/*
 * Starts document-to-DITA conversion workflows for HTML (single file or zip), IDML and Word input,
 * and sends an OSGi event when a conversion finishes. Each convert method picks a workflow model
 * through AEMVarsImpl, builds a metadata map of source folder, destination and revision flag, and
 * hands off to startConversionWorkflow. That method creates and saves a conversion history node
 * before starting the workflow through the StartWorkflow service and passes the history path in
 * the metadata. The static methods reach that service through the instance stored in activate, so
 * they need the component to be activated first. triggerNotificationEvent reads a finished history
 * node and posts its status, paths and log path as an event.
 */
package com.adobe.fmdita.conversionutils;

import com.adobe.fmdita.common.AEMVarsImpl;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.StartWorkflow;
import com.adobe.fmdita.output.ConversionOutput;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ConversionUtils {

	@Reference
	private WorkflowService workflowService;

	@Reference
	private StartWorkflow startWorkflow;

	/**
	 * Set only in activate; until then it is null and startConversionWorkflow fails with a
	 * NullPointerException when it reaches the workflow call.
	 */
	private static ConversionUtils instance = null;

	public static ConversionUtils getInstance() {
		return instance;
	}

	@Activate
	protected void activate(ComponentContext ctx) {
		instance = this;
	}
	protected static final Logger LOG = LoggerFactory.getLogger(ConversionUtils.class);

	/**
	 * Event topic used for every completion event sent by triggerNotificationEvent.
	 */
	public static final String CONVERSION_COMPLETE_EVENT = "com/adobe/fmdita/conversion/complete";

	// Start HTML to DITA conversion workflow
	public static void convertHtmlToDita(Session session, String inputFile, String destPath, boolean createRev) throws WorkflowException, RepositoryException {
		// HTML input defaults to the h2d-transform model; a zip input swaps it for the zip model
		// just below.
		String workflowName = AEMVarsImpl.getInstance().getWorkflowModel("/models/h2d-transform");
		
		if (PathUtils.checkExtension(inputFile, Arrays.asList("zip"))) {
			workflowName = AEMVarsImpl.getInstance().getWorkflowModel("/models/htmlziptodita");
		}
		Map<String, Object> metadata = new HashMap<>();
		// getFullPath keeps the directory with its trailing separator, for example
		// "/content/dam/in/a.html" gives "/content/dam/in/".
		metadata.put("sourcePath", FilenameUtils.getFullPath(inputFile));
		metadata.put("destPath", destPath);
		// The boolean is boxed into the Object map as a Boolean.
		metadata.put("createRev", createRev); 
		
		// The session's user and the current time are recorded as who and when the file was added.
		startConversionWorkflow(session, session.getUserID(), System.currentTimeMillis(), inputFile, workflowName, "HTML", metadata);
	}

	// Start Indesign to DITA conversion workflow
	public static void convertIdmlToDita(Session session, String inputFile, String destPath, boolean createRev) throws WorkflowException, RepositoryException {
		String workflowName = AEMVarsImpl.getInstance().getWorkflowModel("/models/idmltodita");
		
		Map<String, Object> metadata = new HashMap<>();
		metadata.put("sourcePath", FilenameUtils.getFullPath(inputFile));
		metadata.put("destPath", destPath);
		metadata.put("createRev", createRev); 
		startConversionWorkflow(session, session.getUserID(), System.currentTimeMillis(), inputFile, workflowName, "IDML", metadata);
	}

	// Start Word to DITA conversion workflow
	public static void convertWordToDita(Session session, String inputFile, String destPath, String style2tagMap, boolean createRev) throws WorkflowException, RepositoryException {
		String workflowName = AEMVarsImpl.getInstance().getWorkflowModel("/models/word2dita");
		
		Map<String, Object> metadata = new HashMap<>();
		metadata.put("sourcePath", FilenameUtils.getFullPath(inputFile));
		metadata.put("destPath", destPath);
		metadata.put("createRev", createRev);
		// Only the Word conversion passes a style-to-tag mapping to its workflow.
		metadata.put("style2tagMap", style2tagMap);
		startConversionWorkflow(session, session.getUserID(), System.currentTimeMillis(), inputFile, workflowName, "DOCX", metadata);
	}

	public static void startConversionWorkflow(Session session, String userId, Long dateAdded, String payloadPath,
			String workflowName, String fileType, Map<String, Object> metadata) throws WorkflowException, RepositoryException {
		try {
			// Used only to format the time in the log line below.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");

			// The history node is created first so its path can be put into the workflow metadata.
			String historyNodePath = ConversionOutput.generateConversionHistoryNode(payloadPath, session);
			LOG.info("created historyNode" + historyNodePath);
			ConversionOutput convOutput = new ConversionOutput(payloadPath, fileType, userId, dateAdded);
			convOutput.setOutputHistory(historyNodePath);
			convOutput.saveToHistoryNode(session);
			// Saved before the workflow is started, so the history entry is persisted even if
			// starting the workflow then fails.
			session.save();
			Date resultdate = new Date(System.currentTimeMillis());
			LOG.info("Queueing workflow for" + payloadPath + sdf.format(resultdate));
			LOG.info("Workflow to start: {}", workflowName);
			// This changes the caller's map, which afterwards also holds the history path.
			metadata.put("ConversionOutputHistory", historyNodePath);
			instance.startWorkflow.startWorkflow(session, payloadPath, workflowName, metadata);
		} catch (WorkflowException | RepositoryException ex) {
			LOG.warn("Error: Failed to start conversion workflow with error", ex);
			throw ex;
		}
	}

	public static void triggerNotificationEvent(Node historyNode) {
		try {
			String status = NodeUtils.getStringProperty(historyNode, "status", "");
			String filePath = NodeUtils.getStringProperty(historyNode, "filePath", "");
			String outputPath = NodeUtils.getStringProperty(historyNode, "outputPath", "");
			// Throws if the history node has no "logs.txt" child; the catch then logs it and no
			// event is sent.
			String logPath = historyNode.getNode("logs.txt").getPath();
			
			Map<String, String> properties = new HashMap<>();
			properties.put("status", status);
			properties.put("filePath", filePath);
			properties.put("outputPath", outputPath);
			properties.put("logPath", logPath);
			
			LOG.info("Sending conversion complete event for path " + filePath);

			Event conversionCompleteEvent = new Event(CONVERSION_COMPLETE_EVENT, properties);
			// Sends through the EventAdmin held statically by ReferenceManagement; sendEvent
			// delivers synchronously to handlers of this topic.
			ReferenceManagement.eventAdmin.sendEvent(conversionCompleteEvent);
		} catch (Exception e) {
			// Every failure, including a missing EventAdmin, is logged and swallowed so the caller
			// is never interrupted.
			LOG.warn("Error: Failed to send conversion complete event for history node: {}", historyNode, e);
		}
	}
	
	@SuppressWarnings("unused")
	protected void bindWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	@SuppressWarnings("unused")
	protected void unbindWorkflowService(WorkflowService service) {
		// Clears the field only when the service being unbound is the one held, so a newer binding
		// is not lost.
		if (workflowService == service) {
			workflowService = null;
		}
	}

	@SuppressWarnings("unused")
	protected void bindStartWorkflow(StartWorkflow startWorkflow) {
		this.startWorkflow = startWorkflow;
	}

	@SuppressWarnings("unused")
	protected void unbindStartWorkflow(StartWorkflow workflow) {
		// Same identity check as for the workflow service, so only the held StartWorkflow is
		// cleared.
		if (startWorkflow == workflow) {
			startWorkflow = null;
		}
	}
}
