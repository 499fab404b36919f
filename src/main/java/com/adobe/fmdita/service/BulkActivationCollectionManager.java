/*
 * Declares collection operations on repository data through a caller-supplied ResourceResolver.
 * The operations create and delete collections, set and read properties, attach and list maps,
 * read audit info, and add, read or delete history entries. Collections are addressed by path, by
 * ID, or by an array of IDs. Write operations take a generateEvent flag. Every method except
 * doGetCollections declares BACException.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.exception.BACException;

import java.util.Map;
import java.util.Set;

import javax.json.JsonArray;
import javax.json.JsonObject;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;

public interface BulkActivationCollectionManager {

    public void setCollectionProperties(ResourceResolver resourceResolver, String collectionPath,
                                        Map<String, Object> props, boolean generateEvent) throws BACException;

    public void doDeleteHistory(ResourceResolver resourceResolver, String collectionPath, Set<String> historyNodes,boolean generateEvent) throws BACException;

    public String doAddHistoryEntry(ResourceResolver resourceResolver, String collectionPath,Map<String, Object> historyEntry, boolean generateEvent) throws BACException;

    public JsonObject doGetQuickHistory(ResourceResolver resourceResolver, String collectionId) throws BACException;

    public void doDeleteCollections(ResourceResolver resourceResolver, String[] collectionIDs, boolean generateEvent) throws BACException;

    public void doPostMaps(ResourceResolver resourceResolver, String collectionPath,JsonArray maps, boolean generateEvent) throws  BACException;

    /**
     * Unlike the other writers, this one is given a user ID and a properties map rather than a
     * collection path, and it returns a String.
     */
    public String doPostCollection(ResourceResolver serviceResolver, String userId, Map<String, Object> properties, boolean generateEvent) throws BACException;

    ValueMap doGetProperties(ResourceResolver resourceResolver, String collectionPath) throws BACException;

    JsonObject doGetAuditLogInfo(ResourceResolver resourceResolver, String collectionPath) throws BACException;

    JsonArray doGetMaps(ResourceResolver resourceResolver, String collectionPath) throws BACException;

    JsonObject doGetHistory(ResourceResolver resourceResolver,String collectionPath) throws BACException;

    JsonArray doGetCollections(ResourceResolver resourceResolver);
}
