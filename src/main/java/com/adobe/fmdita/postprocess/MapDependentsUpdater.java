/*
 * Rebuilds a DITA map's reference lists from the document's outrefs JSON array and writes them to
 * the map's jcr:content node. Each outref with an href or keyref adds a "keyref,filepath" entry to
 * fmditaTopicrefs. Hrefs without a fragment that pass the AEM URI check also add a map-relative
 * path to fmDependents, with duplicates dropped. Any failure is wrapped in ApplicationException.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.exception.ApplicationException;

import java.util.ArrayList;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapDependentsUpdater {
    protected static final Logger LOG = LoggerFactory.getLogger(MapDependentsUpdater.class);

    public static void updateDependents(PostProcessPOJO ditaDocument, Session session) throws ApplicationException {
        try {
            String mapPath = ditaDocument.docPath;

            ArrayList<String> topicrefEntries = new ArrayList<>();
            ArrayList<String> dependents = new ArrayList<>();
            for (int i = 0; i < ditaDocument.outrefs.length(); i++) {
                JSONObject element = ditaDocument.outrefs.getJSONObject(i);
                String href = element.optString("href");
                String keyref = element.optString("keyref");
                // Outrefs with neither attribute are skipped and add nothing to either list.
                if (!keyref.isEmpty() || !href.isEmpty()) {
                    String filepath = "";
                    String relPath = "";
                    // An href containing "#" leaves filepath empty, so such an entry is written as
                    // "keyref,".
                    if (href.length() != 0 && href.indexOf("#") == -1) {
                        filepath = href;
                        if (PathUtils.checkIfValidAEMURI(href, mapPath)) {
                            if (!PathUtils.isAbsolutePath(href) && !PathUtils.isAbsoluteURL(href)) {
                                // Relative hrefs are made absolute against the map path before the
                                // relative path is taken from the map's parent folder.
                                filepath = PathUtils.getAbsolutePath(mapPath, href);
                            }
                            String basePath = PathUtils.getNodeParentPath(mapPath);
                            relPath = PathUtils.getRelativePath(basePath, filepath);
                            relPath = FilenameUtils.separatorsToUnix(relPath);
                        } else {
                            // Null keeps the href out of fmDependents, but the raw href is still
                            // recorded as filepath in fmditaTopicrefs.
                            relPath = null;
                        }
                    }
                    // Entries read "keyref,filepath" and either side may be empty. Duplicates are
                    // kept here, unlike in dependents.
                    topicrefEntries.add(keyref + "," + filepath);
                    if (relPath != null && !dependents.contains(relPath)) {
                        dependents.add(relPath);
                    }
                }
            }
            Node node = session.getNode(mapPath).getNode("jcr:content");
            // Setting null removes the existing property first, so the multi-valued write below
            // cannot conflict with an old property of the same name but a different kind.
            node.setProperty("fmditaTopicrefs", (Value) null);
            node.setProperty("fmditaTopicrefs", topicrefEntries.toArray(new String[0]));
            node.setProperty("fmDependents", (Value) null);
            node.setProperty("fmDependents", dependents.toArray(new String[0]));
        } catch (Exception e) {
            // Covers JSON, path and repository errors alike; nothing is saved here, so the caller
            // decides whether to persist or discard the changes.
            throw new ApplicationException("Failed to updated Dependants", e);
        }
    }

}
