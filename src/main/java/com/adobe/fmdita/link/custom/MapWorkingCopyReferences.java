/*
 * Lists the references in the current working copy of a DITA map. getReferences reads the document
 * through getDitaDoc and keeps references that have no key and are not scoped peer or external.
 * Each kept reference is resolved relative to the map path, and only those with a resource path
 * are kept. The package-visible path and session fields are reused by MapVersionReferences.
 */
package com.adobe.fmdita.link.custom;

import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapWorkingCopyReferences implements CustomReferences {
    String path;
    Session session;

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    public MapWorkingCopyReferences(String path, Session session) {
        this.path = path;
        this.session = session;
    }

    @Override
    public List<Reference> getReferences() {
        List<Reference> res = new ArrayList<>();
        try {
            // A missing map node returns null rather than an empty list.
            if (!session.nodeExists(path))
                return null;
            DitaDoc ditaDoc = getDitaDoc();
            List<com.adobe.fmdita.ditacore.Reference> references = ditaDoc.getReferences(element -> (!element.getAttribute("scope").equals("peer") && !element.getAttribute("scope").equals("external")), false);
            references.stream().filter(reference -> !reference.isKeyBased()).forEach(reference -> {
                // Values are resolved against the map's own path, so relative hrefs in the map
                // point to their targets.
                Reference ref = ReferenceFactory.getInstance().getReference(path, reference.getValue());
                if (ref.getResourcePath() != null) {
                    res.add(ref);
                }
            });

            return res;
        } catch (Exception e) {
            // Any failure logs only the message and returns null, discarding the references
            // collected so far.
            log.error(e.getMessage());
            return null;
        }
    }

    /**
     * Returns the same result as getReferences, including null on failure.
     */
    public List<Reference> getMapDependants() {
        return getReferences();
    }

    /**
     * Reads the live map node; MapVersionReferences overrides this to read a frozen version
     * instead.
     */
    public DitaDoc getDitaDoc() throws ApplicationException {
        try {
            Node node = session.getNode(path);
            return new DitaDoc(node);
        } catch (Exception e) {
            throw new ApplicationException("Failed to get dita doc");
        }
    }

}
