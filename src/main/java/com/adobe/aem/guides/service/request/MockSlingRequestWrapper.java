package com.adobe.aem.guides.service.request;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;

/**
 * The request that an internal request hands to the platform's request processor, made for the
 * resolver that it runs with. Its path info comes from its request path info. As a container's
 * request does, it gives both the parameters set on it and those of its query string.
 */
public class MockSlingRequestWrapper extends MockSlingHttpServletRequest {

    public MockSlingRequestWrapper(ResourceResolver resourceResolver) {
        super(resourceResolver);
    }

    /** Keeps the parameters already set, which the mock would replace by the query string's. */
    @Override
    public void setQueryString(String queryString) {
        Map<String, String[]> parameters = new LinkedHashMap<>(getParameterMap());
        super.setQueryString(queryString);
        parameters.forEach((name, values) -> Arrays.stream(values).forEach(value -> addRequestParameter(name, value)));
    }
}
