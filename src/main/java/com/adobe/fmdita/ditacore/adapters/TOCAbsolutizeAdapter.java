/*
 * Rewrites TOC entry hrefs in place at every depth, returning the same list. Each href that is
 * neither an absolute path nor an absolute URL is resolved against a fixed base path.
 */
package com.adobe.fmdita.ditacore.adapters;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.MapTOCEntry;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class TOCAbsolutizeAdapter implements Adapter<List<MapTOCEntry>, List<MapTOCEntry>> {

    protected boolean backSlashRequired;
    protected String basePath;

    public TOCAbsolutizeAdapter(String basePath) {
        this.basePath = basePath;
        // If the base contains the platform separator, each resolved path is converted to system
        // separators.
        backSlashRequired = basePath.contains(File.separator);
    }

    @Override
    public List<MapTOCEntry> adapt(List<MapTOCEntry> toc) {
        process(toc);
        return toc;
    }

    protected void process(List<MapTOCEntry> entries) {
        entries.forEach(entry -> {
            if (!PathUtils.isAbsolutePath(entry.getHref()) && !PathUtils.isAbsoluteURL(entry.getHref())) {
                String absPath = PathUtils.getAbsolutePath(basePath, entry.getHref());
                if (backSlashRequired) {
                    absPath = FilenameUtils.separatorsToSystem(absPath);
                }
                entry.setHref(absPath);
            }
            // Children are visited whether or not the parent's href was rewritten.
            process(entry.getEntries());
        });
    }
}
