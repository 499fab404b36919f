/*
 * Expands a TOC in place by loading each local-scope ditamap entry's map and inserting that map's
 * TOC after the entry. The inserted TOC is made absolute against the map's path and is expanded
 * recursively. Maps are read from disk or through a JCR session. Hrefs must already be absolute.
 */
package com.adobe.fmdita.ditacore.adapters;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.MapTOCEntry;
import com.adobe.fmdita.profiles.ProfileCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class TOCExpandAdapter implements Adapter<List<MapTOCEntry>, List<MapTOCEntry>> {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Holds the map paths already expanded in the current adapt call, so each path is loaded at
     * most once and cycles of map references stop.
     */
    private HashMap<String, Boolean> seenPaths;

    protected boolean diskBased;

    /**
     * If true, the ditamap entry is removed and the loaded entries take its place; if false, they
     * follow it.
     */
    protected boolean removeMapEntry;

    protected Session session;

    protected ProfileCache cache;

    private TOCExpandAdapter() {
        this.diskBased = true;
        cache = new ProfileCache();
    }

    public TOCExpandAdapter(Session session) {
        this(session, true);
    }

    public TOCExpandAdapter(Session session, boolean removeMapEntry) {
        this.diskBased = false;
        this.session = session;
        cache = new ProfileCache();
        this.removeMapEntry = removeMapEntry;
    }

    @Override
    public List<MapTOCEntry> adapt(List<MapTOCEntry> toc) {
        seenPaths = new HashMap<>();
        process(toc);
        seenPaths.clear();
        return toc;
    }

    protected List<MapTOCEntry> process(List<MapTOCEntry> entries) {
        ListIterator<MapTOCEntry> iter = entries.listIterator();
        while (iter.hasNext()) {
            MapTOCEntry entry = iter.next();
            try {
                // An empty scope counts as local; entries with any other scope are not expanded.
                if (entry.getFormat().equals("ditamap") &&
                        (entry.getScope().equalsIgnoreCase("LOCAL") || entry.getScope().isEmpty())) {

                    String path = entry.getHref();
                    if (!PathUtils.isAbsoluteURL(path) && !PathUtils.isAbsolutePath(path)) {
                        // This exception is not caught below, so a relative href ends the whole
                        // adapt call.
                        throw new IllegalArgumentException("TOC contains relative references");
                    }
                    // The continue also skips this entry's children.
                    if (seenPaths.containsKey(path)) {
                        continue;
                    }
                    seenPaths.put(path, true);
                    MapDocument mapDoc = diskBased ? new MapDocument(path, null) : new MapDocument(session.getNode(path), cache.getDomParserFromPath(path, session));
                    Adapter<List<MapTOCEntry>, List<MapTOCEntry>> absolutizer = new TOCAbsolutizeAdapter(path);
                    // The loaded entries are expanded before insertion. iter.add puts them behind
                    // the cursor, so this loop does not visit them again.
                    List<MapTOCEntry> adaptedTOC = process(absolutizer.adapt((mapDoc.getTOC())));
                    if (removeMapEntry) {
                        iter.remove();
                    }
                    adaptedTOC.forEach((subEntry -> iter.add(subEntry)));
                }
                process(entry.getEntries());
            } catch (RepositoryException | SAXException | IOException | ParserConfigurationException ex) {
                // A load failure is logged and the loop goes on. Removal comes after loading, so
                // the failing entry stays in the list.
                log.error("Failed while processing in TOCExpandAdapter with error : {}", ex.getMessage());
            }
        }
        return entries;
    }
}
