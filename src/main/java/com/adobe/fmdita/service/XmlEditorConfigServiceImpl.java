/*
 * Keeps the component's configuration as a read-only copy, replaced whole on activation and on
 * each change, and serves it by key or as the whole map.
 */
package com.adobe.fmdita.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * The editor's settings, given by the component's configuration.
 */
@Component(immediate = true, metatype = true)
@Service(XmlEditorConfigService.class)
public class XmlEditorConfigServiceImpl implements XmlEditorConfigService {

    @Property(boolValue = false, label = "Unique file names", description = "Give new files from templates a free name")
    static final String UNIQUE_FILE_NAMES = "xmleditor.uniquefilenames";

    /**
     * Volatile so each reader sees the latest copy; empty before activation, so getConfig returns
     * null until then.
     */
    private volatile Map<String, Object> values = Collections.emptyMap();

    @Activate
    @Modified
    protected void activate(Map<String, Object> properties) {
        // Copying first keeps later changes to the passed map out of the values that readers see.
        values = Collections.unmodifiableMap(new HashMap<>(properties));
    }

    @Override
    public Object getConfig(String key) {
        return values.get(key);
    }

    @Override
    public Map<String, Object> getValues() {
        return values;
    }
}
