/*
 * Keeps the component's configuration as one read-only map that activation and every later
 * modification replace whole, so readers never see a half-updated set. getConfig and getValues
 * read the current map without locking. The @Property annotations declare each key with its
 * default for the configuration form.
 */
package com.adobe.fmdita.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyUnbounded;
import org.apache.felix.scr.annotations.Service;

/**
 * The bundle's settings, given by the component's configuration. The defaults are those that
 * the readers of each key fall back to.
 */
@Component(immediate = true, metatype = true)
@Service(ConfigManagerUtil.class)
public class ConfigManagerUtilImpl implements ConfigManagerUtil {

    @Property(value = "/content/dam/dita-templates", label = "Templates", description = "Folder of the topic and map templates")
    static final String TOPIC_TEMPLATES = "topic.templates";

    @Property(value = "/libs/fmdita/config/templates/default", label = "Default site template")
    static final String OUTPUT_DEFAULT_TEMPLATE = "output.defaulttemplate";

    @Property(value = Constants.OUTPUT_PURGE_TIME_DEFAULT, label = "Purge time", description = "Time of day (H:mm) of the daily purges")
    static final String OUTPUT_PURGE_TIME = Constants.OUTPUT_PURGE_TIME_KEY;

    /**
     * A longValue property, so readers get this setting as a Long.
     */
    @Property(longValue = 5, label = "Purge period", description = "Days that purged items are kept")
    static final String OUTPUT_PURGE_PERIOD = Constants.OUTPUT_PURGE_PERIOD_KEY;

    @Property(boolValue = true, label = "Post-processing launchers", description = "Post-process uploaded DITA files")
    static final String POSTPROCESS_ENABLE_LAUNCHERS = "postprocess.enablelaunchers";

    @Property(boolValue = false, label = "Move old file on duplicate UUID")
    static final String UUID_DUPLICATE_MOVE_OLD = ConfigManagerUtil.DUPLICATE_UUID_MOVE_OLD_FILE_KEY;

    /**
     * The value is an array of patterns. With the default pattern, a name such as GUID-abc.dita
     * matches, and its group id captures abc.dita.
     */
    @Property(value = "^GUID-(?<id>.+)$", unbounded = PropertyUnbounded.ARRAY, label = "UUID file names",
            description = "Patterns of the file names that are UUIDs, each with its group \"id\"")
    static final String UUID_REGEX = "uuid.regex";

    @Property(boolValue = false, label = "External data sources")
    static final String USE_EDS = Constants.USE_KONNECT;

    /**
     * Volatile so that a reader on another thread sees the map that the last activate call stored.
     * It starts empty, so a lookup before activation returns null.
     */
    private volatile Map<String, Object> values = Collections.emptyMap();

    @Activate
    @Modified
    protected void activate(Map<String, Object> properties) {
        // The properties are copied and wrapped, so later changes to the passed map do not show
        // here and callers cannot change the stored one. A key dropped from the configuration
        // disappears on the next modification.
        values = Collections.unmodifiableMap(new HashMap<>(properties));
    }

    @Override
    public Object getConfig(String key) {
        // Null for a key that the configuration does not hold; any fallback value is up to the
        // caller.
        return values.get(key);
    }

    @Override
    public Map<String, Object> getValues() {
        // The map is unmodifiable, so a put on it throws UnsupportedOperationException.
        return values;
    }
}
