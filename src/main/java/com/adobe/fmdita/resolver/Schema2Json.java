/*
 * Resolves a public and system identifier pair through the catalog of the profile that governs a
 * repository node, then hands the resolved URI to the injected converter that matches its ending.
 * A URI ending in "dtd" goes to the service registered with property.name=dtd2json, and one ending
 * in "xsd" goes to xsd2json. Any other ending yields null. Every failure, including an
 * unresolvable URI, is rethrown wrapped in ApplicationException. The two converter fields are set
 * and cleared by the bind and unbind methods below.
 */
package com.adobe.fmdita.resolver;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.profiles.CatalogResolver;
import com.adobe.fmdita.profiles.ProfileService;

import javax.jcr.Node;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * The Class Schema2Json is used to get json of DTD and XSD.
 */
@Component(metatype = true,immediate = true)
@Service
@Properties({
	@Property(name = "service.description", value = "Converts a DTD or XSD to JSON"),
	@Property(name = "service.vendor", value = "Adobe"),
	@Property(name = "process.label", value = "Converts a DTD or XSD to JSON")
})
public class Schema2Json implements Schema2JsonUtil {

	/** Reference for DTD. */
	@Reference(target="(property.name=dtd2json)")
	SchemaUtil dtdSchemaUtil;
	/** Reference for XSD. */
	@Reference(target="(property.name=xsd2json)")
	SchemaUtil xsdSchemaUtil;

	

	/* (non-Javadoc)
	 * @see com.adobe.fmdita.resolver.Schema2JsonUtil#getSchemaJSON(java.lang.String, java.lang.String, javax.jcr.Node)
	 */
	public String getSchemaJSON(String publicId, String systemId,Node fileNode) throws ApplicationException {
		try {
			CatalogResolver catalogResolver = ProfileService.getProfileByPath(fileNode).schema.getResolver();
			String resolvedUri = catalogResolver.resolveURI(publicId, systemId);
			if(resolvedUri==null)
				throw new ApplicationException("Unable to resolve Uri");
			// A plain suffix test, so any URI whose last three characters are "dtd" matches, with
			// or without a dot before them.
			if(resolvedUri.endsWith("dtd")){
				return dtdSchemaUtil.getJSON(resolvedUri,catalogResolver);
			} 
			else if(resolvedUri.endsWith("xsd")) {
				return xsdSchemaUtil.getJSON(resolvedUri,catalogResolver);
			}
		} catch (Exception e) {
			throw new ApplicationException("Failed to get schema json", e);
		}
		// Reached only when the resolved URI ends in neither "dtd" nor "xsd".
		return null;	
	}
	protected void bindDtdSchemaUtil(SchemaUtil dtdSchemaUtil) {
		this.dtdSchemaUtil = dtdSchemaUtil;
	}
	
	// Clears the field only if the departing service is the one currently held, so unbinding an
	// older instance after a newer one was bound leaves the newer one in place.
	protected void unbindDtdSchemaUtil(SchemaUtil util) {
		if(this.dtdSchemaUtil == util) {
			this.dtdSchemaUtil = null;
		}
	}
	protected void bindXsdSchemaUtil(SchemaUtil xsdSchemaUtil) {
		this.xsdSchemaUtil = xsdSchemaUtil;
	}
	
	// Same identity check as for the DTD converter.
	protected void unbindXsdSchemaUtil(SchemaUtil util) {
		if(this.xsdSchemaUtil == util) {
			this.xsdSchemaUtil = null;
		}
	}
	
}
