/*
 * Contract for turning one placeholder pattern into text using a string context map.
 */
package com.adobe.fmdita.patternresolver;

import java.util.Map;

public interface PatternResolver {
    String resolve(Map<String, String> context, String pattern);
}
