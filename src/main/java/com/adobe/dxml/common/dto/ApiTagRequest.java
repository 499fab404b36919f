package com.adobe.dxml.common.dto;

import java.util.List;
import java.util.Map;

/**
 * Request to create tags: the site (namespace), the project, and the values of each tag group.
 */
public class ApiTagRequest {

    private String site;
    private String project;
    private Map<String, List> tagGroup;

    public String getSite() {
        return site;
    }

    public String getProject() {
        return project;
    }

    public Map<String, List> getTagGroup() {
        return tagGroup;
    }
}
