/*
 * Chooses which version of a node to use from an ordered context map. The keys label, date,
 * version, latest and pickAutomatically each map to a VersionByContext strategy that is rebuilt
 * for the current path and context. resolveVersion tries the context's keys in insertion order and
 * returns the first non-null result. setPath has to come before the first setContext, since both
 * rebuild the registry from the path.
 */
package com.adobe.fmdita.versioncontext;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.jcr.RepositoryException;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionManager;

public class VersionContextManager {

    /**
     * Maps each context key to its strategy for the current path; every registerMethods call
     * replaces all five entries.
     */
    private final HashMap<String, VersionByContext> registry = new HashMap<>();
    private String nodePath;
    private final VersionManager versionManager;
    private LinkedHashMap<String, Object> context;

    public static String LABEL = "label";

    public static String DATE = "date";

    public static String VERSION = "version";

    public static String LATEST = "latest";

    public static String PICK_AUTOMATICALLY = "pickAutomatically";
    
    /**
     * Whether the last key tried by this manager was pickAutomatically; overwritten for each key
     * tried.
     */
    public Boolean pickAuto = false;

    /**
     * An empty context gets latest=true, so resolution falls back to the newest version; this is
     * put into the caller's own map.
     */
    public VersionContextManager(VersionManager vm, LinkedHashMap<String, Object> context) {
        versionManager = vm;
        if(context.isEmpty())
            context.put(LATEST,"true");
        this.context = context;
    }

    public void setPath(String nodePath) throws RepositoryException {
        this.nodePath = nodePath;
        registerMethods();
    }

    public void setContext(LinkedHashMap<String, Object> context) throws RepositoryException {
        this.context = context;
        this.registerMethods();
    }

    public Boolean getPickAuto(){
        return pickAuto;
    }
    Version getBaseVersion() throws RepositoryException{
        return versionManager.getBaseVersion(nodePath);
    }

    VersionHistory getVersionHistory() throws RepositoryException {
        return versionManager.getVersionHistory(nodePath);
    }

    String getLabel() {
        if (context.containsKey(LABEL)) {
                return context.get(LABEL).toString();
        }
        return null;
    }

    /**
     * Parses the value as epoch milliseconds, so "1500" gives Date(1500); an absent key gives
     * null.
     */
    Date getDate(String param) {
        if (context.containsKey(param)) {
            String dateString = context.get(param).toString();
            Long verTime = Long.parseLong(dateString);
            return new Date(verTime);
        }
        return null;
    }

    /**
     * The "version" value is a map from node path to version name, so one context can name a
     * different version for each node; returns null when this node has no entry.
     */
    String getVersionName() {
        if (context.containsKey(VERSION)) {
            HashMap<String, String> versionMap = (HashMap<String, String>) context.get(VERSION);
            if (versionMap.containsKey(nodePath))
                return versionMap.get(nodePath);
        }
        return null;
    }

    /**
     * The base version is returned only when the context has no keys. Otherwise the result is the
     * first non-null strategy result in key order, or null. Example: {label: "x", latest: "true"}
     * with no version labelled x gives the latest version.
     */
    public Version resolveVersion() throws RepositoryException {

       Version ver = getBaseVersion();
       for (String contextKey : context.keySet()) {
            if(contextKey.equals(PICK_AUTOMATICALLY)){
                pickAuto = true;
            }else{
                pickAuto = false;
            }  
            VersionByContext verContext = registry.get(contextKey);
            ver = verContext.getVersion();
            if (ver != null) {
                return ver;
            }
        }
        return ver;
    }

    /**
     * Builds one strategy per key from the current path and context, so the label, dates and
     * version name read here stay fixed until the next setPath or setContext.
     */
    private void registerMethods() throws RepositoryException {
        VersionHistory vHistory = versionManager.getVersionHistory(nodePath);
        String label = getLabel();

        registry.put(LABEL, new VersionByLabel(vHistory, label));

        Date date = getDate(DATE);
        registry.put(DATE, new VersionByDate(vHistory, date));

        Date datepickAuto = getDate(PICK_AUTOMATICALLY);
        registry.put(PICK_AUTOMATICALLY, new VersionByDate(vHistory, datepickAuto));

        registry.put(LATEST, new LatestVersion(versionManager, nodePath));

        String versionName = getVersionName();
        registry.put(VERSION, new VersionByName(vHistory, versionName));

    }
}
