package com.adobe.guides.dto;

/**
 * One topic of a title request: its path and, optionally, the name of the version whose title is
 * wanted. JSON: {"path": "...", "version": "..."}.
 */
public class TitleRequestDTO {

    private String path;
    private String version;

    public String getPath() {
        return path;
    }

    public String getVersion() {
        return version;
    }
}
