package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.ditacore.jsonadapters.ReferenceAdapter;
import com.adobe.fmdita.exception.ApplicationException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rebuilds a document's per-type dependency lists and the shared fmDependents list, all on its
 * jcr:content node.
 */
public class TopicDependentsUpdater {
    protected static final Logger LOG = LoggerFactory.getLogger(TopicDependentsUpdater.class);
    protected static final GsonBuilder BUILDER = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    protected static final Gson GSON = BUILDER
            .registerTypeAdapter(com.adobe.fmdita.ditacore.Reference.class, new ReferenceAdapter())
            .create();

    /**
     * fmDependents is emptied first so that the four calls below build it up from nothing. Each
     * call reads what the earlier ones wrote, which keeps paths unique across images, xrefs,
     * conrefs and objects. Any failure is rethrown as ApplicationException.
     */
    public static void updateDependents(PostProcessPOJO ditaDocument, Session session)
            throws ApplicationException {
        try {
            Node jcrContentNode = session.getNode(ditaDocument.docPath).getNode("jcr:content");
            //Deleting the 'fmDependents' props for existing items
            jcrContentNode.setProperty("fmDependents", (Value) null);
            //Now create empty fmDependents for getting Unique entries.
            jcrContentNode.setProperty("fmDependents", new String[0]);
            updateLocalDependents(ditaDocument.docPath, jcrContentNode, ditaDocument.images, session,
                    "fmditaImages", "keyref", "href");

            updateLocalDependents(ditaDocument.docPath, jcrContentNode, ditaDocument.xrefs, session,
                    "fmditaXrefs", "keyref", "href");

            updateLocalDependents(ditaDocument.docPath, jcrContentNode, ditaDocument.crefs, session,
                    "fmditaConrefs", "keyref", "conref");

            updateLocalDependents(ditaDocument.docPath, jcrContentNode, ditaDocument.objects, session,
                    "fmditaObjects", "keyref", "data");
            // Ids are stored as one comma-joined string, e.g. ["t1","p2"] becomes "t1,p2".
            jcrContentNode.setProperty("fmditaIds", StringUtils.join(ditaDocument.ids,","));
        } catch (Exception e) {
            throw new ApplicationException("Failed to update Dependants ", e);
        }
    }

    /**
     * Writes one "keyref,filepath" entry per usable item into localDepsProperty and merges new
     * relative paths into fmDependents. Items with neither a keyref nor an href are dropped.
     */
    protected static void updateLocalDependents(String docPath, Node docNode, JSONArray arr, Session session,
                                                String localDepsProperty, String keyRefAttr, String hrefAttr)
            throws ApplicationException {

        try {
            List<String> localDepsList = new ArrayList<String>();//Rebuilt on each call and saved in the node. Each entry is "keyref,filepath".
            ArrayList<String> fullDepsList = new ArrayList<String>(); //Existing fmDependents plus the new dependents
            //Accumulate all existing values of 'fmDependents'. It may have NON-aem links too.
            String[] existingDeps = XUtils.getStringsProperty(docNode, "fmDependents");
            fullDepsList.addAll(Arrays.asList(existingDeps));

            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String keyref = obj.optString(keyRefAttr);
                String href = obj.optString(hrefAttr);
                if (keyref.length() == 0 && href.length() == 0) {
                    continue; //Invalid entry, ignore
                }
                String filepath = "";
                String relPath = null;
                if (href.length() != 0) {
                    filepath = href;
                    // Conrefs and non-AEM hrefs still get a local entry with the raw href, but a
                    // null relPath keeps them out of fmDependents.
                    if(localDepsProperty.equals("fmditaConrefs") || !PathUtils.checkIfValidAEMURI(href, docPath)) {
                        //Conref or non AEM URI
                        relPath = null; //Dont add to fm-dependents
                    } else {
                        href =  PathUtils.getNonEmptyURLWithoutBookmark(href, docPath);
                        //This may be a modified href, that needs to be used.
                        // absolute path of the URI, the relative path w.r.t source will go into fm-depends
                        filepath = href;
                        if (!PathUtils.isAbsolutePath(href) && !PathUtils.isAbsoluteURL(href)) {
                            //Extract out the absolute URI
                            filepath = PathUtils.getAbsolutePath(docPath, href);
                        }
                        //Path relative to the document's parent
                        String basePath = PathUtils.getNodeParentPath(docPath);
                        // The path is relative to the document's parent folder, and separators are
                        // forced to '/' so stored values don't depend on the platform.
                        relPath = PathUtils.getRelativePath(basePath, filepath);
                        relPath = FilenameUtils.separatorsToUnix(relPath);
                    }
                }
                // A keyref-only item leaves filepath empty, e.g. keyref "logo" gives "logo,".
                localDepsList.add(keyref + "," + filepath);
                // The contains check keeps fmDependents free of duplicates, including entries that
                // were already present before this call.
                if (relPath != null && !fullDepsList.contains(relPath)) {
                    fullDepsList.add(relPath);
                }
            }
            // A JCR property can't change between single and multiple values in place, so it is
            // removed before the array is written.
            docNode.setProperty(localDepsProperty, (Value) null);
            docNode.setProperty(localDepsProperty, localDepsList.toArray(new String[0]));
            //Sync fm:dependents with respective changes in local dependants.
            docNode.setProperty("fmDependents", (Value) null);
            docNode.setProperty("fmDependents", fullDepsList.toArray(new String[0]));
        } catch (Exception e) {
            throw new ApplicationException("Failed to update local dependants", e);
        }
    }
}
