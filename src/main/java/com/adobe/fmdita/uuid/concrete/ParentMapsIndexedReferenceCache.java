/*
 * Stores, for each resource path, the forward links last indexed for parent maps as JSON in a
 * BTree under /var/dxml/btree/parent-maps-indexed-references, and reads them back as a list. init
 * must run first so that the btree node and its children exist.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;

public class ParentMapsIndexedReferenceCache {


    private final Gson gson;

    /**
     * Requires /var/dxml to exist; getOrAddNode reuses nodes already present, so repeated calls
     * add nothing.
     */
    public static void init(Session session) throws RepositoryException {
        Node varDxmlNode = session.getNode("/var/dxml");
        Node btreeNode = JcrUtils.getOrAddNode(varDxmlNode, "btree", "nt:unstructured");
        JcrUtils.getOrAddNode(btreeNode, "parent-maps", "nt:unstructured");
        JcrUtils.getOrAddNode(btreeNode, "direct-parent-maps", "nt:unstructured");
        JcrUtils.getOrAddNode(btreeNode, "parent-maps-indexed-references", "nt:unstructured");
    }

    public ParentMapsIndexedReferenceCache() {
        GsonBuilder builder = new GsonBuilder();

        // Reference values inside the links are written and read through these two adapters.
        builder.registerTypeAdapter(Reference.class, new BooleanSerializer());
        builder.registerTypeAdapter(Reference.class, new BooleanDeserializer());

        gson = builder.create();
    }

    public void setReferences(Reference ref, List<DitaLink> links, Session session) throws RepositoryException, ApplicationException {
        BTree btree = BTree.getInstance( "/var/dxml/btree/parent-maps-indexed-references", session );
        String resourcePath = ref.getResourcePath();
        // A reference without a resource path is skipped and nothing is stored.
        if ( resourcePath == null ) {
            return;
        }
        btree.addProperty(resourcePath, session.getValueFactory().createValue(gson.toJson(links)) );
    }

    public List<DitaLink> getReferences( Reference ref, Session session ) throws RepositoryException, ApplicationException {
        BTree btree = BTree.getInstance( "/var/dxml/btree/parent-maps-indexed-references", session );
        String resourcePath = ref.getResourcePath();
        // processParentMaps treats any failure here, such as a missing entry, as having no
        // previously indexed links.
        Property prop = btree.getProperty(resourcePath);
        // The anonymous TypeToken keeps the generic List<DitaLink> type, so Gson builds DitaLink
        // elements.
        return gson.fromJson(prop.getString(), new TypeToken<List<DitaLink>>(){}.getType());
    }


}
