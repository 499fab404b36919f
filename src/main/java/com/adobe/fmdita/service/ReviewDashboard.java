package com.adobe.fmdita.service;

import com.adobe.fmdita.exception.ApplicationException;

import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONObject;

public interface ReviewDashboard {
    /**
     * Get a list of review tasks that given user can act on
     * @param userId, id of the given user
     * @param resolver, Sling resolver
     * @return array of review tasks in json format
     */
    JSONArray getReviewTasks(String userId, ResourceResolver resolver) throws ApplicationException;

    /**
     * Get a list of available reviewers
     * @param userId, id of the user, who is requesting the review
     * @param resolver, Sling resolver
     * @return json object
     */
    JSONObject getReviewUsers(String userId, ResourceResolver resolver) throws ApplicationException;

}
