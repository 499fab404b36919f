package com.adobe.fmdita.common;

import java.io.IOException;

import org.apache.sling.api.SlingHttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the status, content type and body of a servlet's response. A body that cannot be
 * written (the client has gone) is only logged: callers send these from their error handling.
 */
public class ResponseUtils {

    private static final Logger log = LoggerFactory.getLogger(ResponseUtils.class);

    public static void updateStatusOfResponse(SlingHttpServletResponse response, int status, String body,
            String contentType) {
        response.setStatus(status);
        response.setContentType(contentType);
        try {
            response.getWriter().write(body);
        } catch (IOException e) {
            log.warn("Unable to write response body", e);
        }
    }

    /** Status 200 with a JSON body. */
    public static void sendSuccessResponse(SlingHttpServletResponse response, String body) {
        updateStatusOfResponse(response, SlingHttpServletResponse.SC_OK, body, "application/json;charset=utf-8");
    }
}
