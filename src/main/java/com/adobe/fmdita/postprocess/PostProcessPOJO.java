/*
 * Mutable holder for the data collected about one document: its path, type, encoding and title,
 * plus the references and ids found in it. Collections start empty rather than null, and
 * isDynamicTitle starts false.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.ditacore.DocumentType;
import com.adobe.fmdita.postprocess.titleupdater.TopicIdInfo;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostProcessPOJO {
    public String _class;
    public String encoding;
    public String docPath;
    public DocumentType documentType;
    public String title;
    public Boolean isDynamicTitle = false;
    public JSONArray images = new JSONArray();
    public JSONArray objects = new JSONArray();
    public JSONArray xrefs = new JSONArray();
    public JSONArray crefs = new JSONArray();
    /**
     * Holds ditacore Reference objects, not this package's Reference type.
     */
    public ArrayDeque<com.adobe.fmdita.ditacore.Reference> allrefs = new ArrayDeque<>();
    public JSONArray topicRefs = new JSONArray();
    public ArrayDeque<String> ids = new ArrayDeque<>();
    public JSONObject cattr = new JSONObject();
    public JSONArray outrefs = new JSONArray();
    public Map<String, TopicIdInfo> idInfoMap = new HashMap<>();

}
