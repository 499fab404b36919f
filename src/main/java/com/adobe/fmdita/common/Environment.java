package com.adobe.fmdita.common;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.sling.commons.osgi.PropertiesUtil;

/**
 * The modes the bundle runs in, read from its configuration when it starts: UUID mode (files and
 * links are named by UUIDs) and cloud mode.
 */
@Component(immediate = true, metatype = true)
public class Environment {

    @Property(boolValue = false, label = "UUID mode", description = "Files and links are named by UUIDs")
    static final String UUID_MODE = "uuid.mode";

    @Property(boolValue = false, label = "Cloud mode", description = "The bundle runs on the cloud service")
    static final String CLOUD_MODE = "cloud.mode";

    private static volatile boolean uuid;
    private static volatile boolean cloud;

    @Activate
    protected void activate(Map<String, Object> properties) {
        uuid = PropertiesUtil.toBoolean(properties.get(UUID_MODE), false);
        cloud = PropertiesUtil.toBoolean(properties.get(CLOUD_MODE), false);
    }

    public static boolean isUUID() {
        return uuid;
    }

    public static boolean isCLOUD() {
        return cloud;
    }
}
