/*
 * Turns a {path, selector} entry into a reader for one version of a map or topic. The selector
 * JSON and path go to VersionSelectorFactory, whose selector picks a BaselineRef. That
 * BaselineRef's activeVersion becomes the version to read. The file extension decides between the
 * map and topic readers.
 */
package com.adobe.fmdita.link.custom;

import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.VersionSelectorFactory;
import com.adobe.fmdita.common.FileUtils;

import javax.jcr.Session;

import org.json.JSONObject;

public class VersionStrategy implements StrategyFactory {
    @Override
    public CustomReferences getStrategy(JSONObject data, Session session) {
        try {
            String path = data.getString("path");
            String selectorStr = data.getJSONObject("selector").toString();
            BaselineRef baselineRef = VersionSelectorFactory.getVersionSelector(selectorStr, path, session).select(path);
            // When no version matches the selector (for example, no version on the given date),
            // the servlet gets null and returns an empty array for this path.
            if (baselineRef == null)
                return null;

            if(FileUtils.isDitaMapExtension(path)) {
                return new MapVersionReferences(path, baselineRef.activeVersion, session);
            } else if(FileUtils.isDitaTopicExtension(path)) {
                return new TopicVersionReferences(path, baselineRef.activeVersion, session);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
