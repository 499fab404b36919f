package com.adobe.fmdita.resolver;

import com.adobe.fmdita.exception.ApplicationException;

import org.apache.xerces.util.XMLCatalogResolver;

/**
 * The Interface SchemaUtil converts a resolved schema to JSON.
 */
public interface SchemaUtil {
		String getJSON(String resolvedURI, XMLCatalogResolver resolver) throws ApplicationException;
}
