/*
 * Supplies ParentMapsIndexWriter with the parts it needs to maintain the direct-parent-maps index:
 * a DirectParentMapsIndexVisitor built around the given parent map UUIDs and operation, and a
 * GenericDirectBfsTraverser that starts at the given reference. The visitor also receives the
 * injected DirectParentMapsIndexReader. It runs as an immediate OSGi service; activate stores the
 * instance for static getInstance callers, and the bind and unbind methods manage the reader
 * reference.
 */
package com.adobe.fmdita.dita.replace;

import com.adobe.fmdita.traversers.GenericDirectBfsTraverser;
import com.adobe.fmdita.traversers.GenericTraverser;
import com.adobe.fmdita.visitors.DirectParentMapsIndexVisitor;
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
@Service(DirectParentMapsIndexWriter.class)
@Properties({
	@Property(name = "service.description", value = "Service to write direct parent maps field which is indexed and used for searches."),
	@Property(name = "service.vendor", value = "Adobe")
})
public class DirectParentMapsIndexWriter extends ParentMapsIndexWriter {

	// Null until activate runs, so static callers must be ready for a missing service.
	private static DirectParentMapsIndexWriter instance = null;

	@Activate
    protected void activate(ComponentContext ctx) {
        instance = this;
    }

    public static DirectParentMapsIndexWriter getInstance() {
        return instance;
    }

	// Passed to each new visitor; it becomes null after unbinding, and visitors created then get
	// null.
	@Reference
	private DirectParentMapsIndexReader directParentMapsIndexReader;


	@Override
	protected ParentMapsIndexVisitor getParentMapsIndexVisitor(Set<String> parentMapUuids,
		ParentMapsIndexVisitor.Operation operation) {

		// A new visitor is built for each call with the UUIDs and operation supplied by the base
		// class.
		return new DirectParentMapsIndexVisitor(parentMapUuids, operation, directParentMapsIndexReader);
	}

	@Override
	protected GenericTraverser<com.adobe.fmdita.uuid.Reference> getTraverser(com.adobe.fmdita.uuid.Reference reference, Session session) {
		// Uses the direct breadth-first traverser, where the all-parents writer uses
		// GenericBfsTraverser.
		return new GenericDirectBfsTraverser(reference, session);
	}

	@SuppressWarnings("unused")
    protected void bindDirectParentMapsIndexReader(DirectParentMapsIndexReader directParentMapsIndexReader) {
		this.directParentMapsIndexReader = directParentMapsIndexReader;
	}

    @SuppressWarnings("unused")
    protected void unbindDirectParentMapsIndexReader(DirectParentMapsIndexReader reader) {
        // Clears the reader only if it is the one being unbound, so a replacement bound earlier is
        // kept.
        if (directParentMapsIndexReader == reader) {
			directParentMapsIndexReader = null;
        }
    }
}
