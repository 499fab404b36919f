/*
 * Host stand-in: one small workflow engine for both workflow APIs of the platform
 * (com.day.cq.workflow to start, com.adobe.granite.workflow for steps), not the platform's code.
 * A model is a node under /var/workflow/models (the id is its path, or the path below that folder)
 * whose multi-value property "steps" lists its steps by process.label. Starting a workflow records
 * an instance under /var/workflow/instances (modelId, payload, payloadType, initiator, startTime,
 * status, and the metadata in its child metaData), then runs, in order and on the engine's own
 * session, the WorkflowProcess service registered with each step's label, with a WorkItem carrying
 * the payload. A step no service has is the platform's own and is not run here: the instance stays
 * RUNNING. When every step ran, it is COMPLETED; a step that fails leaves it ABORTED.
 */
package host;

import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs every step of a started workflow synchronously, inside startWorkflow on the caller's thread
 * and before that call returns, whereas the platform's engine queues the instance and runs its
 * steps later in the background; here the stored status is already final, or RUNNING for a step
 * that is not run, when the call comes back.
 */
final class HostWorkflow implements WorkflowService {

    private static final Logger log = LoggerFactory.getLogger(HostWorkflow.class);
    static final String MODELS = "/var/workflow/models";
    private static final String INSTANCES = "/var/workflow/instances";

    private final Host host;
    private final AtomicLong count = new AtomicLong();

    HostWorkflow(Host host) {
        this.host = host;
    }

    @Override
    public WorkflowSession getWorkflowSession(Session session) {
        return new WorkflowSession() {
            @Override
            public WorkflowModel getModel(String id) throws WorkflowException {
                String path = id.startsWith("/") ? id : MODELS + "/" + id;
                try {
                    if (!session.nodeExists(path)) {
                        throw new WorkflowException("No workflow model " + id);
                    }
                    Node node = session.getNode(path);
                    List<String> steps = new ArrayList<>();
                    for (Value step : node.hasProperty("steps") ? node.getProperty("steps").getValues() : new Value[0]) {
                        steps.add(step.getString());
                    }
                    return new Model(path, node.getName(), steps);
                } catch (RepositoryException e) {
                    throw new WorkflowException("Unable to read the workflow model " + id, e);
                }
            }

            @Override
            public WorkflowData newWorkflowData(String payloadType, Object payload) {
                return new Data(payloadType, payload);
            }

            @Override
            public void startWorkflow(WorkflowModel model, WorkflowData data) throws WorkflowException {
                start((Model) model, (Data) data, session.getUserID());
            }
        };
    }

    private void start(Model model, Data data, String initiator) throws WorkflowException {
        try (ResourceResolver resolver = host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            Node instance = JcrUtil.createUniqueNode(JcrUtil.createPath(INSTANCES, "sling:Folder", session),
                    model.name + "_" + count.incrementAndGet(), "nt:unstructured", session);
            instance.setProperty("modelId", model.path);
            instance.setProperty("payload", String.valueOf(data.payload));
            instance.setProperty("payloadType", data.payloadType);
            instance.setProperty("initiator", initiator);
            instance.setProperty("startTime", Calendar.getInstance());
            instance.setProperty("status", "RUNNING");
            Node metaData = instance.addNode("metaData", "nt:unstructured");
            for (Map.Entry<String, Object> entry : data.metaData.entrySet()) {
                JcrUtil.setProperty(metaData, entry.getKey(), entry.getValue());
            }
            session.save();
            String status = "COMPLETED";
            com.adobe.granite.workflow.WorkflowSession stepSession = new com.adobe.granite.workflow.WorkflowSession() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T adaptTo(Class<T> type) {
                    return type == Session.class ? (T) session : type == ResourceResolver.class ? (T) resolver : null;
                }
            };
            for (String label : model.steps) {
                WorkflowProcess process = process(label);
                if (process == null) {
                    log.info("Workflow {} on {}: step '{}' is the platform's own, not run here", model.path, data.payload, label);
                    status = "RUNNING";
                    continue;
                }
                try {
                    // The arguments map handed to each step here is always a new, empty Meta,
                    // whereas the platform passes the arguments configured on that step in the
                    // model, such as PROCESS_ARGS, so a process that reads its arguments finds
                    // none here.
                    process.execute(() -> data, stepSession, new Meta());
                } catch (Exception e) {
                    log.error("Workflow {} on {}: step '{}' failed", model.path, data.payload, label, e);
                    status = "ABORTED";
                    session.refresh(false);
                    break;
                }
            }
            instance.setProperty("status", status);
            if (!status.equals("RUNNING")) {
                instance.setProperty("endTime", Calendar.getInstance());
            }
            session.save();
        } catch (Exception e) {
            throw new WorkflowException("Unable to start the workflow " + model.path + " on " + data.payload, e);
        }
    }

    private WorkflowProcess process(String label) {
        try {
            ServiceReference<?>[] refs = host.bundleContext().getServiceReferences(WorkflowProcess.class.getName(), null);
            for (ServiceReference<?> ref : refs == null ? new ServiceReference<?>[0] : refs) {
                if (label.equals(ref.getProperty("process.label"))) {
                    return (WorkflowProcess) host.bundleContext().getService(ref);
                }
            }
        } catch (Exception e) {
            log.warn("Unable to look up the workflow process '{}'", label, e);
        }
        return null;
    }

    private static final class Model implements WorkflowModel {
        final String path;
        final String name;
        final List<String> steps;

        Model(String path, String name, List<String> steps) {
            this.path = path;
            this.name = name;
            this.steps = steps;
        }
    }

    private static final class Data implements WorkflowData, com.adobe.granite.workflow.exec.WorkflowData {
        final String payloadType;
        final Object payload;
        final Meta metaData = new Meta();

        Data(String payloadType, Object payload) {
            this.payloadType = payloadType;
            this.payload = payload;
        }

        @Override
        public Meta getMetaDataMap() {
            return metaData;
        }

        @Override
        public Object getPayload() {
            return payload;
        }
    }

    private static final class Meta extends HashMap<String, Object>
            implements com.day.cq.workflow.metadata.MetaDataMap, com.adobe.granite.workflow.metadata.MetaDataMap {
    }
}
