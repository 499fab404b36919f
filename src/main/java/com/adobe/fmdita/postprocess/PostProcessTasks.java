/*
 * Marks the maps that depend on a changed DITA file as modified by setting a timestamp on them,
 * and does so only when a shared static switch is on. setMapsUpdated does a breadth-first walk
 * over in-references, starting at the given path and following both href and conref referrers. It
 * collects every path whose extension is ditamap or bookmap, then writes contentLastModified on
 * the jcr:content of each collected map that exists.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.postprocess.adapters.ConrefAdapter;
import com.adobe.fmdita.postprocess.adapters.HrefAdapter;

import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostProcessTasks {
	/**
	 * Static, so one setting governs every instance. While it is false, setMapsUpdated returns
	 * without touching anything.
	 */
	private static boolean shouldUpdateMaps = false;
    protected static final Logger log = LoggerFactory.getLogger(PostProcessTasks.class);


    public void setMapsUpdated(final String path, final Session session, final ZonedDateTime lastModified) {
    	
    	if (!shouldUpdateMaps) {
    		return;
    	}
    	
        try {
            Set<String> mapList = new HashSet<String>();
            Set<String> seenPaths = new HashSet<String>();
            Queue<String> queue = new ArrayDeque<String>();
            queue.offer(path);
            String extension = FilenameUtils.getExtension(path.toLowerCase());
            // The starting file counts as a map too. The extension is lowercased first, so a name
            // ending in ".DITAMAP" also matches.
            if ("ditamap".equals(extension) || "bookmap".equals(extension)) mapList.add(path);
            while (queue.peek() != null) {
                String curPath = queue.poll();
                // A path can be queued more than once before it is processed, so this check is
                // what stops cycles and repeated work.
                if (seenPaths.contains(curPath))
                    continue;
                else seenPaths.add(curPath);
                List<Reference> inRefs = ReferenceManagement.getInrefs(curPath, session);
                // getInrefs returns null when reference lookup fails. That path is then dropped,
                // and nothing that refers to it is explored.
                if (inRefs == null) continue;
                ConrefAdapter conrefAdapter = new ConrefAdapter(
                        curPath, session, ReferenceManagement.RefType.INREF, true);
                HrefAdapter hrefAdapter = new HrefAdapter(
                        curPath, session, ReferenceManagement.RefType.INREF, true);
                List<Value> hrefValues = new ArrayList<Value>();
                hrefAdapter.adapt(inRefs, hrefValues);
                List<Value> conrefValues = new ArrayList<Value>();
                conrefAdapter.adapt(inRefs, conrefValues);
                
                for (Value value : hrefValues) {
                    String strValue = value.getString();
                    extension = FilenameUtils.getExtension(strValue.toLowerCase());
                    // Only referrers with a DITA file extension are recorded or walked further;
                    // any other file ends the branch there.
                    if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(extension)) {
                        if ("ditamap".equals(extension) || "bookmap".equals(extension)) mapList.add(strValue);
                        if (!seenPaths.contains(strValue)) queue.offer(strValue);
                    }
                }
            
           
           
                for (Value value : conrefValues) {
                    String strValue = value.getString();
                    Map<String, String> result = ReferenceManagement.processConref(strValue);
                    // Conref values may carry a fragment. processConref cuts at the first '#', so
                    // "/c/t.dita#t1/p2" becomes "/c/t.dita". A value without '#' is used whole.
                    if (result != null) strValue = result.get("target");
                    extension = FilenameUtils.getExtension(strValue.toLowerCase());
                    if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(extension)) {
                        if ("ditamap".equals(extension) || "bookmap".equals(extension)) mapList.add(strValue);
                        if (!seenPaths.contains(strValue)) queue.offer(strValue);
                    }
                }
            }

        	// Each map's timestamp comes from lastModified through GregorianCalendar.from. A
        	// failure on one map is logged and the remaining maps are still updated. The session
        	// is not saved here, so the caller has to save it for the changes to persist.
        	mapList.forEach(t -> {
                try {
                    if (session.nodeExists(t))
                        session.getNode(t + "/jcr:content").setProperty("contentLastModified", GregorianCalendar.from(lastModified));
                } catch (RepositoryException ex1) {
                    log.warn("Error: Could not set contentLastModified property on {}", t, ex1);
                }
            });

        } catch (RepositoryException ex) {
            log.warn("Error: Could not set update resources referencing {}", path, ex);
        }
    }

    /**
     * Changes the shared static flag that setMapsUpdated checks, for every instance.
     */
    public static void setShouldUpdateMaps(boolean enabled) {
    	shouldUpdateMaps = enabled;
    }
}
