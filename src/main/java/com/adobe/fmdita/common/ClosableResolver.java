/*
 * The constructor opens the resolver once and throws LoginException when the service login fails.
 * getResolver then hands out that same resolver until close.
 */
package com.adobe.fmdita.common;

import java.util.Collections;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * A resource resolver of a service user, closed when this is closed.
 */
public class ClosableResolver implements AutoCloseable {

    private final ResourceResolver resolver;

    public ClosableResolver(ResourceResolverFactory factory, String subService) throws LoginException {
        resolver = factory.getServiceResourceResolver(
                Collections.<String, Object>singletonMap(ResourceResolverFactory.SUBSERVICE, subService));
    }

    public ResourceResolver getResolver() {
        return resolver;
    }

    @Override
    public void close() {
        // Only a live resolver is closed, so a second close, or one after the resolver was closed
        // elsewhere, does nothing.
        if (resolver.isLive()) {
            resolver.close();
        }
    }
}
