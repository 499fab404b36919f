package com.adobe.fmdita.dita.replace;

/**
 * Scope of a find or replace: the files under a folder (PATH) or the files that a map references
 * (MAP).
 */
public enum FinderType {
    PATH, MAP
}
