package com.adobe.fmdita.common;

/**
 * State of an update that runs in post-processing, such as the document id update of a new file.
 */
public enum Status {
    PENDING("pending"),
    COMPLETED("completed");

    private final String value;

    Status(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
