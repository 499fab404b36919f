/*
 * Lists the references a DITA map made at a given version, taking its path and session from the
 * working-copy reader it extends. getDitaDoc builds the document from the version's frozen node
 * together with the current node. getReferences keeps only references that have no key, are not
 * scoped peer or external, and do not appear in a relationship table. Each kept reference is
 * resolved relative to the map path.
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
import javax.jcr.version.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapVersionReferences extends MapWorkingCopyReferences {

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private String version;

    public MapVersionReferences(String path, String version, Session session) {
        super(path, session);
        this.version = version;
    }

    @Override
    public List<Reference> getReferences() {
        List<Reference> res = new ArrayList<>();
        try {
            // A missing node gives an empty list here, while the parent class returns null; the
            // servlet turns both into an empty array.
            if (!session.nodeExists(path)) {
                return res;
            }
            DitaDoc ditaDoc = getDitaDoc();
            List<com.adobe.fmdita.ditacore.Reference> references = ditaDoc.getReferences(element -> !element.getAttribute("scope").equals("peer") && !element.getAttribute("scope").equals("external"), false);
            // Exclude reltable topicref values
            List<com.adobe.fmdita.ditacore.Reference> allRelTableTopicRefs = ditaDoc.getAllRelTableTopicRefs();
            // Each candidate is compared against every reltable reference through isRefEqual, so
            // the cost grows with both counts.
            references.stream().filter(reference -> !reference.isKeyBased())
                    .filter(reference -> !isRefAReltableRef(allRelTableTopicRefs, reference))
                    .forEach(reference -> {
                        // The reference value is resolved against the map path; a result with no
                        // resource path is discarded.
                        Reference ref = ReferenceFactory.getInstance().getReference(path, reference.getValue());
                        if (ref.getResourcePath() != null) {
                            res.add(ref);
                        }
                    });

            return res;
        } catch (Exception e) {
            // The list built so far is returned, so a failure midway through the stream can yield
            // a partial result.
            log.error("Error while fetching map version references", e);
            return res;
        }
    }

    private boolean isRefAReltableRef(List<com.adobe.fmdita.ditacore.Reference> reltableRefs, com.adobe.fmdita.ditacore.Reference reference) {
        for (com.adobe.fmdita.ditacore.Reference relTableRef : reltableRefs) {
            if (relTableRef.isRefEqual(reference)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public DitaDoc getDitaDoc() throws ApplicationException {
        try {
            // The version is looked up by name in the path's version history; the name comes from
            // the activeVersion chosen by VersionStrategy.
            Version ver = session.getWorkspace().getVersionManager().getVersionHistory(path).getVersion(version);
            Node node = session.getNode(path);

            return new DitaDoc(ver.getFrozenNode(), node);
        } catch (Exception e) {
            // The original exception is not attached; only this fixed message survives.
            throw new ApplicationException("Failed to get dita doc");
        }
    }
}
