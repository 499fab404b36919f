/*
 * Builds a reference reader for one {path, selector} entry, or null when the entry is unsupported.
 */
package com.adobe.fmdita.link.custom;

import javax.jcr.Session;

import org.json.JSONObject;

public interface StrategyFactory {

    CustomReferences getStrategy(JSONObject json, Session session);


}
