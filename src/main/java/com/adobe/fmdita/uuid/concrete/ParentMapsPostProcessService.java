/*
 * An OSGi component that keeps parent-map indexes in step with an asset's forward references.
 * processParentMaps turns the asset path into a uuid reference and compares the links indexed last
 * time with the current ones, which yields add and remove events. It applies those events to the
 * all-parents index and, for ditamaps and bookmaps, also to the direct-parents index, then stores
 * the current links as the new baseline and saves. updateParentMapsFromBtreeBuffer copies buffered
 * parent-map values from the BTree onto the asset's jcr:content and empties the buffer. The static
 * instance is set only on activation, so getInstance returns null before that.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.dita.replace.AllParentMapsIndexReader;
import com.adobe.fmdita.dita.replace.AllParentMapsIndexWriter;
import com.adobe.fmdita.dita.replace.DirectParentMapsIndexReader;
import com.adobe.fmdita.dita.replace.DirectParentMapsIndexWriter;
import com.adobe.fmdita.dita.replace.ParentMapsIndexReader;
import com.adobe.fmdita.dita.replace.ParentMapsIndexWriter;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.ReferenceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true)
@Service(ParentMapsPostProcessService.class)
@Properties({
        @Property(name = "service.description", value = "Service to manage parent maps index for uuid."),
        @Property(name = "service.vendor", value = "Adobe")})
public class ParentMapsPostProcessService {

    // Set in activate, so code that is not injected can reach the active service through
    // getInstance.
    private static ParentMapsPostProcessService instance = null;

    @Reference
    private ReferenceCacheUtils referenceCacheUtils;

    @Reference
    private AllParentMapsIndexReader allParentMapsIndexReader;

    @Reference
    private DirectParentMapsIndexReader directParentMapsIndexReader;

    @Reference
    private AllParentMapsIndexWriter allParentMapsIndexWriter;

    @Reference
    private DirectParentMapsIndexWriter directParentMapsIndexWriter;

    @Activate
    protected void activate(ComponentContext ctx) {
        instance = this;
    }

    public static ParentMapsPostProcessService getInstance() {
        return instance;
    }

    public void processParentMaps(String assetPath, Session session) throws ApplicationException, RepositoryException {
        ParentMapsIndexedReferenceCache parentMapsIndexedReferenceCache = new ParentMapsIndexedReferenceCache();
        com.adobe.fmdita.uuid.Reference reference = ReferenceFactory.getInstance().getReference(null, assetPath);
        UuidConverter uuidConverter = UuidConverter.getInstance(session);
        // The indexes are keyed by the asset's uuid reference, not by its path.
        com.adobe.fmdita.uuid.Reference uuid = reference.accept(uuidConverter);
        ReferenceCache rds = new ReferenceCache(session);
        List<DitaLink> newRefLinks = rds.getForwardReferences(uuid);
        List<DitaLink> oldRefLinks;
        try {
            // On a first run or an unreadable entry the old list is empty, so every current link
            // becomes an added event.
            oldRefLinks = parentMapsIndexedReferenceCache.getReferences(uuid, session);
        } catch (Exception e) {
            oldRefLinks = new ArrayList<>();
        }
        // A copy of newRefLinks is passed, and the original list is the one stored as the baseline
        // below.
        List<Event> events = referenceCacheUtils.generateEvents(oldRefLinks, new ArrayList<>(newRefLinks), uuid);
        processEvents(events, uuid, session, allParentMapsIndexReader, allParentMapsIndexWriter);
        // The direct-parents index is updated only when the asset is a ditamap or bookmap.
        if (FileUtils.isDitamapOrBookmapExtension(assetPath)) {
            processEvents(events, uuid, session, directParentMapsIndexReader, directParentMapsIndexWriter);
        }
        // Stored after the events are applied, so the next run compares against these links.
        parentMapsIndexedReferenceCache.setReferences(uuid, newRefLinks, session);
        // A single save persists the index writes and the new baseline made through this session.
        session.save();
    }

    public void updateParentMapsFromBtreeBuffer(final String assetPath, final Session session) throws RepositoryException {
        // Throws before touching the buffers if the asset or its jcr:content node is missing.
        Node jcrContentNode = session.getNode(assetPath).getNode("jcr:content");
        com.adobe.fmdita.uuid.Reference reference = ReferenceFactory.getInstance().getReference(null, assetPath);
        UuidConverter uuidConverter = UuidConverter.getInstance(session);
        com.adobe.fmdita.uuid.Reference uuid = reference.accept(uuidConverter);
        try {
            javax.jcr.Property parentMapsProperty = ReferenceManagement.getParentMapsPropertyFromBTree(uuid.getResourcePath(),
                    session);
            // Only a non-empty buffer is copied; otherwise guidesParentMaps keeps its current
            // value.
            if (parentMapsProperty != null && parentMapsProperty.getValues().length > 0) {
                jcrContentNode.setProperty("guidesParentMaps", parentMapsProperty.getValues());
                // The buffer is emptied after copying, so a later call does not reapply the same
                // values. Failures in this block are ignored, so the direct block and the save
                // still run.
                parentMapsProperty.setValue(new Value[]{});
            }
        } catch (Exception e) {
        }

        try {
            javax.jcr.Property directParentMapsProperty = ReferenceManagement.getDirectParentMapsPropertyFromBTree(uuid.getResourcePath(),
                    session);
            if (directParentMapsProperty != null && directParentMapsProperty.getValues().length > 0) {
                jcrContentNode.setProperty("guidesDirectParentMaps", directParentMapsProperty.getValues());
                // Same move as above, for direct parent maps.
                directParentMapsProperty.setValue(new Value[]{});
            }
        } catch (Exception e) {
        }
        session.save();
    }

    // Each target gets the source plus all of the source's parents. For example, if source map M
    // is indexed under parent A, an added event for topic T adds {A, M} to T, and a removed event
    // asks the writer to check and remove that same set.
    private void processEvents(List<Event> events, com.adobe.fmdita.uuid.Reference source, Session session, ParentMapsIndexReader parentMapsIndexReader, ParentMapsIndexWriter parentMapsIndexWriter) {
        for (Event event : events) {
            com.adobe.fmdita.uuid.Reference targetRef = event.target;
            Set<String> parentRefs = parentMapsIndexReader.getParentReferences(source, session);
            parentRefs.add(source.getResourcePath());
            if (event.type == EventType.ADDED) {
                parentMapsIndexWriter.addParentMaps(targetRef, parentRefs, session);
            } else {
                parentMapsIndexWriter.checkAndRemoveParentMaps(targetRef, parentRefs, session);
            }
        }
    }

    // SCR calls this bind method for the reference field. Each unbind method below clears its
    // field only when the instance being removed is the one held, so a replacement that was bound
    // earlier stays in place.
    protected void bindReferenceCacheUtils(ReferenceCacheUtils referenceCacheUtils) {
        this.referenceCacheUtils = referenceCacheUtils;
    }

    protected void unbindReferenceCacheUtils(ReferenceCacheUtils referenceCacheUtils) {
        if (this.referenceCacheUtils == referenceCacheUtils) {
            this.referenceCacheUtils = null;
        }
    }

    protected void bindAllParentMapsIndexReader(AllParentMapsIndexReader allParentMapsIndexReader) {
        this.allParentMapsIndexReader = allParentMapsIndexReader;
    }

    protected void unbindAllParentMapsIndexReader(AllParentMapsIndexReader allParentMapsIndexReader) {
        if (this.allParentMapsIndexReader == allParentMapsIndexReader) {
            this.allParentMapsIndexReader = null;
        }
    }

    protected void bindDirectParentMapsIndexReader(DirectParentMapsIndexReader directParentMapsIndexReader) {
        this.directParentMapsIndexReader = directParentMapsIndexReader;
    }

    protected void unbindDirectParentMapsIndexReader(DirectParentMapsIndexReader directParentMapsIndexReader) {
        if (this.directParentMapsIndexReader == directParentMapsIndexReader) {
            this.directParentMapsIndexReader = null;
        }
    }

    protected void bindAllParentMapsIndexWriter(AllParentMapsIndexWriter allParentMapsIndexWriter) {
        this.allParentMapsIndexWriter = allParentMapsIndexWriter;
    }

    protected void unbindAllParentMapsIndexWriter(AllParentMapsIndexWriter allParentMapsIndexWriter) {
        if (this.allParentMapsIndexWriter == allParentMapsIndexWriter) {
            this.allParentMapsIndexWriter = null;
        }
    }

    protected void bindDirectParentMapsIndexWriter(DirectParentMapsIndexWriter directParentMapsIndexWriter) {
        this.directParentMapsIndexWriter = directParentMapsIndexWriter;
    }

    protected void unbindDirectParentMapsIndexWriter(DirectParentMapsIndexWriter directParentMapsIndexWriter) {
        if (this.directParentMapsIndexWriter == directParentMapsIndexWriter) {
            this.directParentMapsIndexWriter = null;
        }
    }
}
