package com.adobe.fmdita.service;

import com.adobe.dxml.common.dto.ApiTagRequest;
import com.adobe.dxml.common.dto.ApiTagResponse;
import com.adobe.dxml.common.dto.Tag;
import com.adobe.dxml.common.status.StatusUtils;
import com.day.cq.tagging.InvalidTagFormatException;
import com.day.cq.tagging.TagManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for creating and formatting tags
 */
@Component(service = DoxTagService.class)
public class DoxTagService {

    private final Logger LOG = LoggerFactory.getLogger(DoxTagService.class);

    /** Tags created **/
    public static final String MESSAGE_TAGS_CREATED = "Tags created";

    /**
     * Root path leading to tags.
     * /content/cq:tags
     */
    public static final String TAG_ROOT_PATH_PREFIX = "/content/cq:tags";

    /** DEFAULT namespace (Rh) */
    public static final String DEFAULT_TAG_NAMESPACE = "RoboHelp";
    
    /** Default Tag level (Global) */
    public static final String DEFAULT_TAG_PROJECT = "Global";

    /**
     * Creates the namespace, project, tag group and tag value tags
     * @param resourceResolver
     * @param tags tag groups to be created
     * @return tags created
     * @throws InvalidTagFormatException
     */
    public ApiTagResponse createOrUpdateTags(ResourceResolver resourceResolver, ApiTagRequest tags) throws InvalidTagFormatException {
        // A null request or a blank site or project falls back to DEFAULT_TAG_NAMESPACE and
        // DEFAULT_TAG_PROJECT.
        String namespace = getNamespace(tags);
        String project = getProject(tags);
        TagManager tagManager = resourceResolver.adaptTo(TagManager.class);
        String tagNamespace = TAG_ROOT_PATH_PREFIX + "/" + normalizeTag(namespace);
        // Parents are created before children: namespace, then project, then each group, then its
        // values. Each path segment is normalized, while the title keeps the raw text. Example:
        // site "My Site" gives /content/cq:tags/my-site titled "My Site".
        tagManager.createTag(tagNamespace, namespace, "");
        String tagProject = tagNamespace + "/" + normalizeTag(project);
        tagManager.createTag(tagProject, project, "");
        // Tag groups iterator
        for(Map.Entry<String, List> tagGroup : (tags != null ? tags.getTagGroup() : Collections.<String, List>emptyMap()).entrySet()) {
            String tagGroupPath = tagProject + "/" + normalizeTag(tagGroup.getKey());
            tagManager.createTag(tagGroupPath, tagGroup.getKey(), "");
            // Tag values iterator
            List<String> tagVals =  tagGroup.getValue();
            for( String tag : tagVals){
                // Different raw values can collapse to one path. Example: "v1.0" and "V1 0" both
                // become v1-0.
                tagManager.createTag((tagGroupPath + "/" +  normalizeTag(tag)),tag,"" );
            }
         }
        ApiTagResponse apiResponse = new ApiTagResponse();
        // The response carries status 201 whenever no exception was thrown above.
        apiResponse.setStatus(StatusUtils.getStatus201(MESSAGE_TAGS_CREATED));
        return apiResponse;
    }

    /**
     * Get tags group path namespace
     * @param tags
     * @return tags group namespace
     */
    private String getNamespace(ApiTagRequest tags) {
        return (tags != null && StringUtils.isNotBlank(tags.getSite()))? tags.getSite(): DEFAULT_TAG_NAMESPACE;
    }

    /**
     * Get tag project
     * @param tags
     * @return tag project
     */
    private String getProject(ApiTagRequest tags) {
        return (tags != null && StringUtils.isNotBlank(tags.getProject()))? tags.getProject(): DEFAULT_TAG_PROJECT;
    }


    /**
     * Lowercase and replace dots and spaces with dash "-"
     * @param tagKeyOrValue
     * @return normalized Tag
     */
    public static String normalizeTag(String tagKeyOrValue) {
        // Example: "My Tag.v2" becomes "my-tag-v2". Lowercasing uses the default locale, and a
        // null argument throws NullPointerException.
        return tagKeyOrValue.toLowerCase().replaceAll("[. ]", "-");
    }

    /**
     * Format a tag as namespace:project/label/value using the default namespace and project,
     * each part normalized
     * @param tag
     * @return tag
     */
    public static final String formatTag(Tag tag) {
        // Always uses the default namespace and project, never a request's site or project.
        // Example: label "OS Type" and value "Win 10" end the result with "/os-type/win-10".
        String tagName = DoxTagService.normalizeTag(tag.getLabel());
        String tagVal = DoxTagService.normalizeTag(tag.getValue());
        StringBuilder fmtTag = new StringBuilder();
        fmtTag.append(DoxTagService.normalizeTag(DEFAULT_TAG_NAMESPACE))
        .append(":")
        .append(DoxTagService.normalizeTag(DEFAULT_TAG_PROJECT))
        .append("/")
        .append(tagName)
        .append("/")
        .append(tagVal);
        return fmtTag.toString();
    }
}
