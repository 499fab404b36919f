/*
 * Builds a new map from each key name to an absolute path built from the key and its href. Keys
 * with a blank href are left out of the result.
 */
package com.adobe.fmdita.ditacore.adapters;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.Key;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SimpleKeySpaceAdapter implements Adapter<Map<String, Key>, Map<String, String>> {

    @Override
    public Map<String, String> adapt(Map<String, Key> keySpace) {
        Map<String, String> simpleKeySpace = new HashMap<>();
        keySpace.keySet().forEach(key -> {
            String href = keySpace.get(key).getHref();
            if (!StringUtils.isBlank(href)) {
                // The key name is the base that the href is resolved against.
                simpleKeySpace.put(key, PathUtils.getAbsolutePath(key, href));
            }
        });
        return simpleKeySpace;
    }
}
