package com.adobe.fmdita.patternresolver;

/**
 * Keys of the context map handed to PatternResolver.resolve and ResolverRegistry.resolve.
 */
public class ContextKeys {
    
    /**
     * Repository path whose jcr:content/metadata supplies fallback values.
     */
    public static final String SOURCEPATH = "sourcepath";

    /**
     * Title of the object to use for the resolver
     */
    public static final String TITLE = "title";

    /**
     * Preset name to be used
     */
    public static final String PRESET_NAME = "presetname";
}
