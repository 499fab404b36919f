/*
 * Placeholder tokens in the ${name} form, made only of characters that ResolverRegistry's pattern
 * regex matches; registered resolvers are looked up by these exact strings.
 */
package com.adobe.fmdita.patternresolver;

public class Patterns {
    public static final String LANGUAGE_CODE = "${language_code}";

    public static final String MAP_FILENAME = "${map_filename}";

    public static final String MAP_PARENT_PATH = "${map_parentpath}";

    public static final String PATH_AFTER_LANGFOLDER = "${path_after_langfolder}";

    /**
     * The ditamap title
     */
    public static final String MAP_TITLE = "${map_title}";

    /**
     * The preset name used for processing
     */
    public static final String PRESET_NAME = "${preset_name}";
}
