package com.adobe.fmdita.importutil;

import com.adobe.fmdita.postprocess.ReferenceManagement;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.VersionIterator;

/**
 * Rules for files that are imported or uploaded.
 */
public class ImportServletUtils {

    private static final ImportServletUtils INSTANCE = new ImportServletUtils();

    public static ImportServletUtils getInstance() {
        return INSTANCE;
    }

    /**
     * A new file gets its first version when version creation is on and it has no version yet.
     */
    public boolean isVersionToBeCreatedForNewFile(String path, Session session) throws RepositoryException {
        if (!ReferenceManagement.getVersionCreation()) {
            return false;
        }
        VersionIterator versions = session.getWorkspace().getVersionManager().getVersionHistory(path).getAllVersions();
        while (versions.hasNext()) {
            if (!"jcr:rootVersion".equals(versions.nextVersion().getName())) {
                return false;
            }
        }
        return true;
    }
}
