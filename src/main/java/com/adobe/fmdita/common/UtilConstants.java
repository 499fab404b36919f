package com.adobe.fmdita.common;

import java.util.Collections;
import java.util.Map;

import org.apache.sling.api.resource.ResourceResolverFactory;

public class UtilConstants {

    /** The platform's home folder. */
    public static final String SLING_HOME = System.getProperty("sling.home");

    /** Authentication info for a resolver of the bundle's service user. */
    public static final Map<String, Object> serviceUserParams =
            Collections.singletonMap(ResourceResolverFactory.SUBSERVICE, "fmdita-serviceuser");
}
