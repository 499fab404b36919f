/*
 * Accepts a POST at a fixed path whose JSON body names a root map and a list of topic requests. It
 * reads the whole body, parses it with Gson and passes the topics to TitleService with the
 * caller's own repository session. The returned map is written back as JSON keyed by path. Parse,
 * repository and DITA failures become a 400 response carrying a technical-error body.
 */
package com.adobe.guides.servlet;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.exception.DitaException;
import com.adobe.guides.dto.TitleResponseDTO;
import com.adobe.guides.dto.TitlesListRequestDTO;
import com.adobe.guides.service.TitleService;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@SlingServlet(paths = "/bin/guides/title", methods = HttpConstants.METHOD_POST, metatype = false)
public class TitleServlet extends SlingAllMethodsServlet {

    private static final Logger LOG = LoggerFactory.getLogger(TitleServlet.class);
    private final Gson gson = new Gson();

    /**
     * Set and cleared by the bind and unbind methods below.
     */
    @Reference
    public TitleService titleService;

    @Override
    protected void doPost(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) throws ServletException, IOException {
        try {
            // Lines are joined with no separator, which still leaves valid JSON because line
            // breaks are only whitespace there.
            String requestData = request.getReader().lines().collect(Collectors.joining());
            Session session = request.getResourceResolver().adaptTo(Session.class);
            // Set before anything is written, so a successful response is sent as UTF-8 JSON.
            response.setContentType("application/json;charset=utf-8");
            TitlesListRequestDTO titleRequests = gson.fromJson(requestData, TitlesListRequestDTO.class);
            // A missing topics list, or a null session once a valid path is checked, also surfaces
            // as the NullPointerException caught below.
            Map<String, TitleResponseDTO> responseDTOMap = titleService.getTitles(titleRequests.getTopics(), titleRequests.getRootMapPath(), session);

            response.getWriter().print(gson.toJson(responseDTOMap));

        } catch (RepositoryException | ParserConfigurationException | DitaException | SAXException
                | JsonParseException | NullPointerException e) {
            // A body that is not JSON parses to an exception, an empty one to null (NullPointerException above).
            DxmlApiError errorDTO = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Exception encountered");
            // Every caught exception, including repository failures, is reported as a bad request.
            // An IOException is not caught and propagates from doPost.
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST,
                    errorDTO.toString(), "application/json;charset=utf-8");
            LOG.error("Exception while getting title ", e);
        }
    }

    protected void bindTitleService(TitleService titleService) {
        this.titleService = titleService;
    }

    protected void unbindTitleService(TitleService service) {
        // Clears the field only if it still holds this service, so a late unbind of an old service
        // cannot drop a newer one already bound.
        if (titleService == service) {
            titleService = null;
        }
    }
}
