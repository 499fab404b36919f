package com.adobe.aem.guides.service.request;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;

/**
 * The request that an internal request hands to the platform's request processor, made for the
 * resolver that it runs with. Its path info comes from its request path info.
 */
public class MockSlingRequestWrapper extends MockSlingHttpServletRequest {

    public MockSlingRequestWrapper(ResourceResolver resourceResolver) {
        super(resourceResolver);
    }
}
