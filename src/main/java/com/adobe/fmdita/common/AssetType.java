package com.adobe.fmdita.common;

/**
 * Kinds of DITA asset that can be created from a template.
 */
public enum AssetType {
    TOPIC
}
