package com.adobe.guides.dto;

/**
 * Title of one requested topic. invalidPath is true when the path was not an absolute path of an
 * existing node, and the title is then only the file name. JSON: {"title": "...", "invalidPath": false}.
 */
public class TitleResponseDTO {

    private final String title;
    private final boolean invalidPath;

    public TitleResponseDTO(String title, boolean invalidPath) {
        this.title = title;
        this.invalidPath = invalidPath;
    }
}
