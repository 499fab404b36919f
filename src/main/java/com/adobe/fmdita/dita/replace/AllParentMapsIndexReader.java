/*
 * Gives ParentMapsIndexReader the "guidesParentMaps" field name and a lookup of the
 * all-parent-maps property for a reference. It runs as an immediate OSGi service, and activate
 * stores the instance for static getInstance callers, which get null before activation. When
 * Environment.isUUID() is true, the reference is first converted by UuidConverter, and its
 * resource path is then passed to ReferenceManagement for the B-tree read.
 */
package com.adobe.fmdita.dita.replace;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.concrete.UuidConverter;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true)
@Service(AllParentMapsIndexReader.class)
@Properties({
	@Property(name = "service.description", value = "Service to read all parent maps field which is indexed and used for searches."),
	@Property(name = "service.vendor", value = "Adobe")
})
public class AllParentMapsIndexReader extends ParentMapsIndexReader {

	private static AllParentMapsIndexReader instance = null;

	@Activate
    protected void activate(ComponentContext ctx) {
        instance = this;
    }

    public static AllParentMapsIndexReader getInstance() {
        return instance;
    }

	@Override
	protected String getParentMapsPropertyField() {
		// Name of the indexed property that holds all parent maps, as opposed to the direct-parent
		// field.
		return "guidesParentMaps";
	}

	@Override
	protected javax.jcr.Property getParentMapsPropertyFromBTree(Reference reference, Session session)
		throws RepositoryException, ApplicationException {

		if (Environment.isUUID()) {

			UuidConverter uuidConverter = UuidConverter.getInstance(session);
			// accept returns a new reference, so the converted value replaces the parameter before
			// its path is taken.
			reference = reference.accept(uuidConverter);
		}

		// Delegates the read to ReferenceManagement using only the resource path of the possibly
		// converted reference.
		return ReferenceManagement.getParentMapsPropertyFromBTree(reference.getResourcePath(), session);
	}
}
