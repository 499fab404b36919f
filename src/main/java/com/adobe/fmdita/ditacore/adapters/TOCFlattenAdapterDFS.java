/*
 * Flattens a TOC tree in place into one depth-first pre-order list. Each entry's flattened
 * descendants are inserted right after it, and its child list is emptied.
 */
package com.adobe.fmdita.ditacore.adapters;

import com.adobe.fmdita.ditacore.MapTOCEntry;

import java.util.List;
import java.util.ListIterator;

public class TOCFlattenAdapterDFS implements Adapter<List<MapTOCEntry>, List<MapTOCEntry>> {

    @Override
    public List<MapTOCEntry> adapt(List<MapTOCEntry> toc) {
        return process(toc);
    }

    protected List<MapTOCEntry> process(List<MapTOCEntry> entries) {
        ListIterator<MapTOCEntry> iter = entries.listIterator();
        while (iter.hasNext()) {
            MapTOCEntry entry = iter.next();
            // Entries added behind the cursor are not visited again by this loop.
            process(entry.getEntries()).forEach((subEntry) -> iter.add(subEntry));
            entry.getEntries().clear();
        }
        return entries;
    }
}
