package com.adobe.fmdita.baselines.enums;

/**
 * The kind of a map's baseline, as stored in its dxml-baseline-type property.
 */
public enum BaselineType {
    DXML_BASELINE_STATIC("static");

    private final String value;

    BaselineType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
