package com.adobe.fmdita.common;

import com.adobe.fmdita.service.AEMVars;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;

/**
 * The platform's version and where its workflow models are. activate keeps the component in a
 * static field, so that getInstance() reaches it from code that does not get it injected.
 */
@Component(immediate = true, metatype = true)
@Service(AEMVars.class)
public class AEMVarsImpl implements AEMVars {

    @Property(value = "6.5", label = "Platform version")
    static final String AEM_VERSION = "aem.version";

    /** Runtime workflow models are at <root>/models/<id>. */
    static final String WORKFLOW_ROOT = "/var/workflow";

    private static AEMVarsImpl instance;

    private String version;

    /**
     * Returns null until the component has been activated.
     */
    public static AEMVarsImpl getInstance() {
        return instance;
    }

    @Activate
    protected void activate(Map<String, Object> properties) {
        version = PropertiesUtil.toString(properties.get(AEM_VERSION), "6.5");
        instance = this;
    }

    @Override
    public String getAEMVersion() {
        return version;
    }

    @Override
    public String getWorkflowRoot() {
        return WORKFLOW_ROOT;
    }

    /** The id of the model made from a template such as "/models/publishditamap". */
    @Override
    public String getWorkflowModel(String workflowModelTemplate) {
        return getWorkflowRoot() + workflowModelTemplate;
    }
}
