/*
 * Turns a workflow item into a Sling job on the post-processing topic. execute first saves the
 * workflow session, then builds three job properties. The payload is normalized to the original
 * rendition's jcr:content path. An event topic (REMOVED, CHANGED or ADDED) is chosen from the
 * repository state. The asset's last modified user is looked up. The JobManager is injected
 * through the bind and unbind methods and must be bound before execute creates the job.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.JobManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Service
@Properties({
        @Property(name = "service.description", value = "DXML post process initiator"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "DXML Post Process Initiator")
})
public class PostProcessJobInitiator implements WorkflowProcess {

    private static final Logger LOG = LoggerFactory.getLogger(PostProcessJobInitiator.class);

    @org.apache.felix.scr.annotations.Reference
    JobManager slingJobManager;

    @Override
    public void execute(WorkItem item, WorkflowSession wfSession, MetaDataMap args) throws WorkflowException {
        // Without an item or its workflow data, only a warning is logged and no job is created.
        if (item == null || item.getWorkflowData() == null) {
            LOG.warn("Unable to create Post Processing sling job because workflow metadata is unavailable.");
            return;
        }

        String payload = (String) item.getWorkflowData().getPayload();

        LOG.info("[POSTPROCESSING] Job being initialized for payload : {} and thread id : {}", payload,
                Thread.currentThread().getId());

        // A null, empty or whitespace-only payload ends the step silently, so the later helpers
        // never receive an empty string.
        if (!StringUtils.isNotBlank(payload)) {
            return;
        }

        Map<String, Object> jobData = new HashMap<String, Object>();

        // Pending session changes are saved before the job is queued. A RepositoryException is
        // only logged, so the job is still created.
        saveWfSessionChangesTillNow(wfSession);

        String payloadPath = getProcessedPayload(payload);

        jobData.put("payload", payloadPath);
        // The topic is deduced from the raw payload, not from the normalized path, so the resource
        // lookup uses the path exactly as the workflow supplied it.
        jobData.put("topic", deduceEventType(payload, wfSession.adaptTo(ResourceResolver.class)));
        jobData.put("last_modified_user", getLastModifiedUser(wfSession, payloadPath));

        // This topic equals JOB_TOPIC, which PostProcessObservation.process consumes, reading back
        // the same three property keys.
        slingJobManager.createJob("com/adobe/dxml/postprocess").properties(jobData).add();

        return;
    }


    void saveWfSessionChangesTillNow(WorkflowSession wfSession) {
        try {
            Session session = wfSession.adaptTo(Session.class);
            session.save();
        } catch (RepositoryException e) {
            LOG.error("Error while trying to save session in AEM asset processing workflow", e);
        }
    }

    // Strips the rendition suffix to reach the asset node. For example,
    // /content/dam/a.dita/jcr:content/renditions/original/jcr:content becomes /content/dam/a.dita.
    // Without a session the user is the empty string.
    String getLastModifiedUser(WorkflowSession wfSession, String payload) {
        Session session = wfSession.adaptTo(Session.class);
        if (session != null) {
            String xmlpath = payload.replace("/jcr:content/renditions/original/jcr:content", "");
            String user = NodeUtils.getLastModifiedUser(session, xmlpath);
            LOG.info("User to be used in post processing {} ", user);
            return user;
        } else {
            LOG.debug("Session could not be fetched ");
            LOG.info("User to be used in post processing {} ", "");
            return "";
        }
    }


    // Removes one trailing slash, then completes the path to the original rendition's jcr:content.
    // For example, /content/dam/a.dita/ becomes
    // /content/dam/a.dita/jcr:content/renditions/original/jcr:content, and a path ending in
    // /renditions/original only gets /jcr:content appended. Relies on a non-empty payload, which
    // execute guarantees.
    private String getProcessedPayload(String payload) {
        String newPayload = payload;
        if (payload.charAt(payload.length() - 1) == '/'){
            newPayload = payload.substring(0,payload.length() - 1);
        }

        if (newPayload.endsWith("/jcr:content/renditions/original")) {
            return (newPayload + "/jcr:content");
        }
        if (newPayload.endsWith("/jcr:content/renditions/original/jcr:content")) {
            return newPayload;
        }
        return (newPayload + "/jcr:content/renditions/original/jcr:content");
    }

    // A missing resource yields REMOVED. An existing one yields ADDED unless timestamp
    // verification is on and the asset's jcr:content already has fmPostProcessedAt.
    private String deduceEventType(String payload, ResourceResolver resolver) {
        if (resolver.getResource(payload) == null) {
            return "org/apache/sling/api/resource/Resource/REMOVED";
        }
        // substringBefore returns the whole payload when the rendition segment is absent, so an
        // asset path passes through unchanged.
        String xmlpath = StringUtils.substringBefore(payload, "/jcr:content/renditions/original");
        if (ReferenceManagement.PP_TIMESTAMP && resolver.getResource(xmlpath)
                .getChild(JcrConstants.JCR_CONTENT).getValueMap()
                .containsKey("fmPostProcessedAt")) {
            // In UUID mode an existing fmPostProcessedAt always means CHANGED. Otherwise the
            // timestamps decide.
            if(!Environment.isUUID())
            return (checkIfAssetPostProcessedAfterCreated(xmlpath, resolver))
                    ? "org/apache/sling/api/resource/Resource/CHANGED"
                    : "org/apache/sling/api/resource/Resource/ADDED";

            else return "org/apache/sling/api/resource/Resource/CHANGED";
        }
        return "org/apache/sling/api/resource/Resource/ADDED";
    }

    // Compares the part of fmPostProcessedAt before the first '|' with the asset's jcr:created,
    // both read as strings. This is a lexicographic comparison, not a parsed time. Only strictly
    // greater counts as processed after creation, so equal strings give ADDED.
    private Boolean checkIfAssetPostProcessedAfterCreated(String xmlpath,
                                                          ResourceResolver resolver) {

        String xmlCreatedOn = resolver.getResource(xmlpath)
                .getValueMap()
                .get(JcrConstants.JCR_CREATED, String.class);

        String postProcessTimestamp = resolver.getResource(xmlpath)
                .getChild(JcrConstants.JCR_CONTENT)
                .getValueMap()
                .get("fmPostProcessedAt", String.class);

        String postProcessedOn=postProcessTimestamp.split("\\|")[0];

        return (postProcessedOn.compareTo(xmlCreatedOn) > 0);

    }


    // The unbind method below clears the field only when the departing service is the one
    // currently bound, so an unbind that arrives after a newer bind does not drop the newer
    // reference.
    protected void bindSlingJobManager(JobManager slingJobManager) {
        this.slingJobManager = slingJobManager;
    }

    protected void unbindSlingJobManager(JobManager manager) {
        if (this.slingJobManager == manager) {
            this.slingJobManager = null;
        }
    }
}
