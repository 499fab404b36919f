package com.adobe.fmdita.templates;

import com.adobe.fmdita.service.ConfigManagerUtil;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;

/**
 * Where the topic and map templates are: the folder of the setting topic.templates, read when the
 * component starts.
 */
@Component(immediate = true)
@Service(TemplatesConfig.class)
public class TemplatesConfig {

    private static final String TOPIC_TEMPLATES = "topic.templates";
    private static final String DEFAULT_TEMPLATES = "/content/dam/dita-templates";

    private static volatile String templatesPath = DEFAULT_TEMPLATES;

    @Reference
    private ConfigManagerUtil cfgMgr;

    @Activate
    protected void activate(Map<String, Object> properties) {
        templatesPath = PropertiesUtil.toString(cfgMgr.getConfig(TOPIC_TEMPLATES), DEFAULT_TEMPLATES);
    }

    /**
     * The folder of the map templates: the templates folder's "maps".
     */
    public static String getMapLocation() {
        return templatesPath + "/maps";
    }
}
