/*
 * Starts repository workflows for assets through an injected StartWorkflow service. One workflow
 * model handles reprocessing, run either with a caller's session or as the service user, and
 * others handle DAM asset update and XMP writeback. Workflow failures are logged rather than
 * rethrown, so callers cannot tell whether a workflow actually started.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.StartWorkflow;
import com.adobe.fmdita.exception.GuidesException;
import com.day.cq.workflow.WorkflowException;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = false , immediate = true)
@Service(ReProcessAssetHandler.class)
@Properties({
  @Property(name = "service.description", value = "Reprocessing assets which are edited by fmdita"),
  @Property(name = "service.vendor", value = "Adobe") })

public class ReProcessAssetHandler {
  private static final Logger LOG = LoggerFactory.getLogger(ReProcessAssetHandler.class);

  
  @org.apache.felix.scr.annotations.Reference
  StartWorkflow startWorkflow;
  
  // Set by activate so that code without injection can reach the component through getInstance. It
  // is null until activation, and the most recently activated component replaces it.
  private static ReProcessAssetHandler instance = null;

  @Activate
  protected void activate(final ComponentContext ctx) {
    instance = this;
  }

  public static ReProcessAssetHandler getInstance() {
    return instance;
  }
  
  /**
   * Starts the asset reprocessing workflow for the given payload.
   * 
   * @param session Session to be used
   * @param payloadPath Path of the asset to reprocess
   */
  public void startReprocessHandler(Session session, String payloadPath) {
    try {
      LOG.info("Queueing workflow for" + payloadPath);
      LOG.info("Workflow to start: {}", "/var/workflow/models/dxml-asset-post-reprocessing");
      Map<String, Object> metadata = new HashMap<String, Object>();
      startWorkflow.startWorkflow(session, payloadPath, "/var/workflow/models/dxml-asset-post-reprocessing", metadata);
    } catch (WorkflowException e) {
      LOG.warn("Could not start reprocess handler", e);
    }
  }
  
  /**
   * Starts the asset reprocessing workflow for the given payload as the service user.
   * @param payloadPath Path of the asset to reprocess
   */
  public void startReprocessHandlerWithServiceUser(String payloadPath) {
	    try {
	      LOG.info("Queueing workflow for" + payloadPath);
	      LOG.info("Workflow to start: {}", "/var/workflow/models/dxml-asset-post-reprocessing");
	      Map<String, Object> metadata = new HashMap<String, Object>();
	      // The same model as startReprocessHandler, but the start is handed to StartWorkflow's
	      // service-user variant and no caller session is used.
	      startWorkflow.startWorkflowWithServiceUser(payloadPath, "/var/workflow/models/dxml-asset-post-reprocessing", metadata);
	    } catch (WorkflowException e) {
	      LOG.warn("Could not start reprocess handler", e);
	    }
  }

  /**
   * Triggers dam-update-asset workflow on the xml assets.
   * 
   * @param session session
   * @param assetPath assetPath
   */
  public void triggerDamUpdateWorkflow(Session session, String assetPath) {

    try {
      // In a cloud environment the method returns without starting anything.
      if(Environment.isCLOUD()) {
        return;
      }
      // The payload is the original rendition node under jcr:content, not the asset path itself.
      String payload = assetPath + "/jcr:content/renditions/original";
      startWorkflow.startWorkflow(session, payload, "/var/workflow/models/dam/update_asset");
    } catch (Exception e) {
      LOG.error("Unable to trigger dam update asset for path {}", assetPath, e);
    }

  }
  
  public void triggerDamUpdateWorkflowWithCustomModifiedBy(Session session, String assetPath, String userName) {
    try {
      if(Environment.isCLOUD()) {
        return;
      }
      
      // A null or empty name falls back to the plain update, which sends no userId metadata.
      if(StringUtils.isEmpty(userName)) {
        triggerDamUpdateWorkflow(session, assetPath);
        return;
      }
      String payload = assetPath + "/jcr:content/renditions/original";
      Map<String, Object> metadata = new HashMap<String, Object>();
      // The userId entry passes the given user name to the workflow through its metadata.
      metadata.put("userId", userName);
      startWorkflow.startWorkflow(session, payload, "/var/workflow/models/dam/update_asset", metadata);
    } catch (Exception e) {
      LOG.error("Unable to trigger dam update asset for path {}", assetPath, e);
    }

  }
  
  public void triggerDamXMPWritebackWorkflowWithCustomModifiedBy(Session session, String assetPath, String userName) {
    try {
      if(Environment.isCLOUD()) {
        return;
      }
      
      if(StringUtils.isEmpty(userName)) {
        // Unlike the update method above, an empty name is an error here. The exception is caught
        // below and logged, so no workflow starts.
        throw new GuidesException("Username given is empty!");
      }
      
      Map<String, Object> metadata = new HashMap<String, Object>();
      metadata.put("userId", userName);
      // The writeback payload is the asset path itself, not a rendition.
      startWorkflow.startWorkflow(session, assetPath, "/var/workflow/models/dam-xmp-writeback", metadata);
    } catch (Exception e) {
      LOG.error("Unable to trigger dam xmp writeback workflow on asset for path {}", assetPath, e);
    }

  }
  
  protected void bindStartWorkflow(final StartWorkflow startWorkflow){
      this.startWorkflow = startWorkflow;
  }

  protected void unbindStartWorkflow(final StartWorkflow workflow){
      // The field is cleared only if the service being unbound is the one held, so an unbind of a
      // replaced service leaves the newer binding in place.
      if(startWorkflow == workflow)
      {
          startWorkflow = null;
      }
  }
}
