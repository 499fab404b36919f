/*
 * Lists the kinds of output a named output preset can produce.
 */
package com.adobe.fmdita.output;

public enum OutputType {
    AEMSITE,
    PDF,
    HTML5,
    EPUB,
    CUSTOM,
    DITA,
    KNOWLEDGE_BASE,
    JSON,
}
