package com.adobe.aem.guides.service.request;

import java.util.Map;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * One request processed inside the platform: either a resource, or a resolver and a path, with
 * its selectors, extension, suffix, query string, parameters, attributes and method. The call
 * gives the response body, or a RequestException for a status that is not acceptable.
 */
public interface InternalServerRequest {

    byte[] call() throws RequestException;

    /** Checks that a resource alone, or a resolver and a path, are set. */
    InternalServerRequest verify() throws RequestException;

    InternalServerRequest withResource(Resource resource);

    InternalServerRequest withResourceResolver(ResourceResolver resolver);

    InternalServerRequest withPath(String path);

    InternalServerRequest withSelectors(String selectors);

    InternalServerRequest withExtension(String extension);

    InternalServerRequest withSuffix(String suffix);

    InternalServerRequest withQueryString(String queryString);

    InternalServerRequest withCharacterEncoding(String characterEncoding);

    InternalServerRequest withAcceptableResponse(int responseCode);

    InternalServerRequest withNotAcceptableResponse(int responseCode);

    InternalServerRequest withAttribute(String attributeName, Object attributeValue);

    /** The request's parameters, name to a String or a String[]. */
    InternalServerRequest withParam(Map param);

    InternalServerRequest withMethod(String method);
}
