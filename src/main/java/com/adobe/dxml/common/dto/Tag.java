package com.adobe.dxml.common.dto;

/**
 * A tag given by its group label and its value.
 */
public class Tag {

    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
