/*
 * Opens a service resource resolver in the constructor and closes it in close, so a
 * try-with-resources block bounds its lifetime.
 */
package com.adobe.fmdita.common;

import java.util.Collections;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * A service resource resolver for one subservice, closed at the end of a try-with-resources block.
 */
public class ClosableResolver implements AutoCloseable {

    private final ResourceResolver resolver;

    public ClosableResolver(ResourceResolverFactory resolverFactory, String subservice) throws LoginException {
        // Throws LoginException when no service user is mapped for this subservice, and then no
        // object exists that needs closing.
        resolver = resolverFactory.getServiceResourceResolver(
                Collections.singletonMap(ResourceResolverFactory.SUBSERVICE, subservice));
    }

    public ResourceResolver getResolver() {
        return resolver;
    }

    @Override
    public void close() {
        resolver.close();
    }
}
