package com.adobe.guides.dto;

import java.util.List;

/**
 * Body of a title request: the topics and the root map whose key space resolves dynamic titles.
 * JSON: {"rootMapPath": "...", "topics": [{"path": "...", "version": "..."}]}.
 */
public class TitlesListRequestDTO {

    private String rootMapPath;
    private List<TitleRequestDTO> topics;

    public String getRootMapPath() {
        return rootMapPath;
    }

    public List<TitleRequestDTO> getTopics() {
        return topics;
    }
}
