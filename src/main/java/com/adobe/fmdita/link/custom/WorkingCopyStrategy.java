/*
 * Picks the map or topic working-copy reader by path extension; a missing "path" key or any other
 * extension yields null.
 */
package com.adobe.fmdita.link.custom;

import com.adobe.fmdita.common.FileUtils;

import javax.jcr.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkingCopyStrategy implements StrategyFactory {

    @Override
    public CustomReferences getStrategy(JSONObject data, Session session) {
        String path = null;
        try {
            path = data.getString("path");
        } catch (JSONException e) {
            return null;
        }

        // The map extension is checked first, so a path matching both tests gets the map reader.
        if(FileUtils.isDitaMapExtension(path)) {
            return new MapWorkingCopyReferences(path, session);
        } else if(FileUtils.isDitaTopicExtension(path)) {
            return new TopicWorkingCopyReferences(path, session);
        }

        return null;
    }

}
