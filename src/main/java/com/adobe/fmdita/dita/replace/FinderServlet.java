/*
 * Exposes the find service at /bin/fmdita/find. doPost reads the search parameters from the
 * request, calls Finder.find with the request's JCR session and writes the FindResults back as
 * JSON. Any exception while parsing parameters or searching becomes a 400 response with a
 * technical-error body.
 */
package com.adobe.fmdita.dita.replace;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.google.gson.Gson;

import java.io.IOException;

import javax.jcr.Session;
import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/fmdita/find", methods = "GET,POST", metatype = false)
public class FinderServlet extends SlingAllMethodsServlet {
    private static final Logger LOG = LoggerFactory.getLogger(FinderServlet.class);

    @Reference
    Finder finder;

    @Override
    public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
        try {
            final Session session = request.getResourceResolver().adaptTo(Session.class);
            final String path = request.getParameter("path");
            final String findText = request.getParameter("text");
            final String strOffset = request.getParameter("offset");
            final String exact = request.getParameter("exact");
            String type = request.getParameter("type");
            final String direct = request.getParameter("direct");
            // Offset defaults to 0 when it is absent or empty. A non-numeric value makes parseInt
            // throw NumberFormatException, which the catch below turns into a 400.
            Integer offset = 0;
            if (strOffset != null && !"".equals(strOffset)) {
                offset = Integer.parseInt(strOffset);
            }
            // With no type given, the search is folder-scoped. Upper-casing lets "map" match MAP,
            // and an unknown name makes valueOf throw, which yields a 400.
            if (StringUtils.isEmpty(type)) {
                type = "PATH";
            }
            FinderType finderType = FinderType.valueOf(type.toUpperCase());
            final FindResults findResults = finder.find(session, path, findText, offset, exact, finderType, direct);
            Gson gson = new Gson();
            String strRetVal = gson.toJson(findResults);
            ResponseUtils.sendSuccessResponse(response, strRetVal);
        }  catch (Exception e) {
            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in Finding Results");
            LOG.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }

    protected void bindFinder(Finder finder) {
        this.finder = finder;
    }

    protected void unbindFinder(Finder finder) {
        // The field is cleared only if the departing Finder is the one held, so a newer binding
        // survives.
        if(this.finder == finder) {
            this.finder = null;
        }
    }

}
