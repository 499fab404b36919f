/*
 * Each call builds a new ClosableResolver with its own service login through the injected resolver
 * factory. The caller owns it and must close it, best with try-with-resources.
 */
package com.adobe.fmdita.common;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * Opens service-user resolvers that close with try-with-resources.
 */
@Component
@Service(ClosableResourceFactory.class)
public class ClosableResourceFactory {

    @Reference
    ResourceResolverFactory resolverFactory;

    public ClosableResolver getResolver(String subService) throws LoginException {
        return new ClosableResolver(resolverFactory, subService);
    }
}
