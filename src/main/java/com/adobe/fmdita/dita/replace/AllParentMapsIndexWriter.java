/*
 * Supplies ParentMapsIndexWriter with the parts it needs to maintain the all-parent-maps index: an
 * AllParentMapsIndexVisitor built around the given parent map UUIDs and operation, and a
 * GenericBfsTraverser that starts at the given reference. The visitor also receives the injected
 * AllParentMapsIndexReader. It runs as an immediate OSGi service; activate stores the instance for
 * static getInstance callers, and the bind and unbind methods manage the reader reference.
 */
package com.adobe.fmdita.dita.replace;

import com.adobe.fmdita.traversers.GenericBfsTraverser;
import com.adobe.fmdita.traversers.GenericTraverser;
import com.adobe.fmdita.visitors.AllParentMapsIndexVisitor;
import com.adobe.fmdita.visitors.ParentMapsIndexVisitor;

import java.util.Set;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true)
@Service(AllParentMapsIndexWriter.class)
@Properties({
	@Property(name = "service.description", value = "Service to write all parent maps field which is indexed and used for searches."),
	@Property(name = "service.vendor", value = "Adobe")
})
public class AllParentMapsIndexWriter extends ParentMapsIndexWriter {

	// Null until activate runs, so static callers must be ready for a missing service.
	private static AllParentMapsIndexWriter instance = null;

	@Activate
    protected void activate(ComponentContext ctx) {
        instance = this;
    }

    public static AllParentMapsIndexWriter getInstance() {
        return instance;
    }

	// Passed to each new visitor; it becomes null after unbinding, and visitors created then get
	// null.
	@Reference
	private AllParentMapsIndexReader allParentMapsIndexReader;


	@Override
	protected ParentMapsIndexVisitor getParentMapsIndexVisitor(Set<String> parentMapUuids,
		ParentMapsIndexVisitor.Operation operation) {

		// A new visitor is built for each call with the UUIDs and operation supplied by the base
		// class.
		return new AllParentMapsIndexVisitor(parentMapUuids, operation, allParentMapsIndexReader);
	}

	@Override
	protected GenericTraverser<com.adobe.fmdita.uuid.Reference> getTraverser(com.adobe.fmdita.uuid.Reference reference, Session session) {
		// A breadth-first traverser rooted at the reference, in contrast to the direct variant
		// used by the direct-parent writer.
		return new GenericBfsTraverser(reference, session);
	}

	@SuppressWarnings("unused")
    protected void bindAllParentMapsIndexReader(AllParentMapsIndexReader allParentMapsIndexReader) {
		this.allParentMapsIndexReader = allParentMapsIndexReader;
	}

    @SuppressWarnings("unused")
    protected void unbindAllParentMapsIndexReader(AllParentMapsIndexReader reader) {
        // Clears the reader only if it is the one being unbound, so a replacement bound earlier is
        // kept.
        if (allParentMapsIndexReader == reader) {
			allParentMapsIndexReader = null;
        }
    }
}
