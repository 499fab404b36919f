/*
 * Runs Sling requests inside the server without going through HTTP. create() hands out a fresh
 * builder; callers address it by a resource, or by a resolver plus a path. They then add
 * selectors, extension, suffix, parameters, attributes and status rules through fluent
 * with-methods, optionally run verify(), and finish with call(). call() builds a mock request and
 * response from those settings, passes them to the injected SlingRequestProcessor, and checks the
 * resulting status against the acceptable and not-acceptable lists. It returns the response body
 * as bytes or throws RequestException. Each builder keeps its own state; only the processor
 * reference, set through bind and unbind, is shared.
 */
package com.adobe.aem.guides.service.request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.servlethelpers.MockRequestPathInfo;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service(InternalServerRequestProvider.class)
@Properties({
        @Property(name = "service.description", value = "Internal Server Requester"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Calls another resource internally")
})
public class InternalServerRequestProviderService implements InternalServerRequestProvider {
    private static final String UNSUPPORTED_ENCODING_WHILE_CREATING_THE_CALLER_RESPONSE = "Unsupported Encoding while creating the Caller Response";
    private static final String FAILED_TO_CALL_RESOURCE = "Failed to call resource, context: ";
    private static final String CALLING_REQUEST_FAILED = "Calling Request: '%s' failed with status: '%s'";
    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Reference
    private SlingRequestProcessor slingRequestProcessor;

    @Override
    public InternalServerRequest create() {
        // Each call returns a new builder, so request settings are never shared between callers.
        return new InternalServerRequestInstance();
    }

    protected void bindSlingRequestProcessor(final SlingRequestProcessor processor) {
        this.slingRequestProcessor = processor;
    }

    protected void unbindSlingRequestProcessor(final SlingRequestProcessor processor) {
        if (this.slingRequestProcessor == processor) {
            this.slingRequestProcessor = null;
        }
    }

    class InternalServerRequestInstance implements InternalServerRequest {
        Resource resource;
        ResourceResolver resourceResolver;
        /**
         * method defaults to GET; the other strings start as null and are passed to the mock
         * request unchanged.
         */
        String path, selectors, extension, suffix, queryString, characterEncoding, method = "GET";
        Map<String, Object> attributes = new HashMap<>();
        Map<String, Object> paramMap = new HashMap<>();
        /**
         * When acceptableResponses is empty, any status not found in notAcceptableResponses is
         * accepted.
         */
        List<Integer> acceptableResponses = new ArrayList<>();
        List<Integer> notAcceptableResponses = new ArrayList<>();

        @Override
        public byte[] call() throws RequestException {
            try {
                logger.trace("Internal Server Request: '{}'", this);
                // A set resource takes precedence and its own resolver is used; verify() rejects
                // setting both.
                final ResourceResolver rr = resource != null ? resource.getResourceResolver() : resourceResolver;
                final MockSlingHttpServletRequest req = new MockSlingRequestWrapper(rr);
                req.setResource(this.resource);
                req.setMethod(this.method);
                req.setParameterMap(paramMap);
                // After the parameters, which would otherwise be given as the query string.
                if (this.queryString != null) {
                    req.setQueryString(this.queryString);
                }
                req.setCharacterEncoding(this.characterEncoding);
                for (Map.Entry<String, Object> entry : this.attributes.entrySet()) {
                    req.setAttribute(entry.getKey(), entry.getValue());
                }
                // The cast relies on the mock request returning a MockRequestPathInfo. Example:
                // path /content/a, selectors x.y and extension json resolve like the URL
                // /content/a.x.y.json.
                final MockRequestPathInfo pathInfo = (MockRequestPathInfo) req.getRequestPathInfo();
                pathInfo.setResourcePath(resource != null ? resource.getPath() : path);
                pathInfo.setSelectorString(selectors);
                pathInfo.setExtension(extension);
                pathInfo.setSuffix(suffix);

                final MockSlingHttpServletResponse resp = new MockSlingHttpServletResponse();
                resp.setCharacterEncoding(characterEncoding);

                slingRequestProcessor.processRequest(req, resp, rr);

                // The not-acceptable list is checked first, so a code in both lists fails.
                // Example: acceptable [200] with status 404 takes the second branch and throws.
                // With no acceptable codes, a 500 that is not listed returns its output.
                int responseCode = resp.getStatus();
                if (notAcceptableResponses.contains(responseCode)) {
                    // The body is decoded as UTF-8 for the log and the exception, whatever
                    // characterEncoding was set.
                    String content = new String(resp.getOutput(), StandardCharsets.UTF_8);
                    logger.error("Request of: '{}' failed due to Not Acceptable Status (status: {}). Output : '{}'",
                            req.getRequestURI(),
                            resp.getStatus(),
                            content);
                    throw new RequestException(String.format(CALLING_REQUEST_FAILED, req.getRequestURI(), resp.getStatus()), content, resp.getStatus());
                } else if (!acceptableResponses.isEmpty() && !acceptableResponses.contains(responseCode)) {
                    String content = new String(resp.getOutput(), StandardCharsets.UTF_8);
                    logger.error("Request of: '{}' failed due to Acceptable Status not found (status: {}). Output : '{}'",
                            req.getRequestURI(),
                            resp.getStatus(),
                            content);
                    throw new RequestException(String.format(CALLING_REQUEST_FAILED, req.getRequestURI(), resp.getStatus()), content, resp.getStatus());
                }
                // The raw bytes are returned; decoding is left to the caller.
                return resp.getOutput();
            } catch (UnsupportedEncodingException e) {
                throw new RequestException(UNSUPPORTED_ENCODING_WHILE_CREATING_THE_CALLER_RESPONSE, e);
            } catch (ServletException | IOException e) {
                // The message names the resource path when a resource is set, otherwise the plain
                // path.
                throw new RequestException(FAILED_TO_CALL_RESOURCE + (resource != null ? resource.getPath() : path), e);
            }
        }

        @Override
        public InternalServerRequest withResource(Resource resource) {
            this.resource = resource;
            return this;
        }

        @Override
        public InternalServerRequest withResourceResolver(ResourceResolver resolver) {
            this.resourceResolver = resolver;
            return this;
        }

        @Override
        public InternalServerRequest withPath(String path) {
            this.path = path;
            return this;
        }

        @Override
        public InternalServerRequest withSelectors(String selectors) {
            this.selectors = selectors;
            return this;
        }

        @Override
        public InternalServerRequest withExtension(String extension) {
            this.extension = extension;
            return this;
        }

        @Override
        public InternalServerRequest withSuffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        @Override
        public InternalServerRequest withQueryString(String queryString) {
            this.queryString = queryString;
            return this;
        }

        @Override
        public InternalServerRequest withCharacterEncoding(String characterEncoding) {
            this.characterEncoding = characterEncoding;
            return this;
        }

        @Override
        public InternalServerRequest withAcceptableResponse(int responseCode) {
            // Duplicates are ignored; only membership matters to call().
            if (!this.acceptableResponses.contains(responseCode)) {
                this.acceptableResponses.add(responseCode);
            }
            return this;
        }

        @Override
        public InternalServerRequest withNotAcceptableResponse(int responseCode) {
            if (!this.notAcceptableResponses.contains(responseCode)) {
                this.notAcceptableResponses.add(responseCode);
            }
            return this;
        }

        @Override
        public InternalServerRequest verify() throws RequestException {
            // Requires exactly one way of addressing: either a resource alone, or a resolver with
            // a non-empty path. Example: a resource plus a path throws "Resource is set so path
            // cannot be set, too", and a set resolver is reported before the path. call() does not
            // run these checks itself.
            if (resource != null) {
                if (resourceResolver != null || path != null) {
                    throw new RequestException("Resource is set so " + ((resourceResolver != null) ? "Resource Resolver" : "path") + " cannot be set, too");
                }
            } else {
                if (resourceResolver == null) {
                    throw new RequestException("Resource Resolver is not set");
                }
                if (path == null || path.length() == 0) {
                    throw new RequestException("Path is not set");
                }
            }
            return this;
        }

        @Override
        public InternalServerRequest withAttribute(String attributeName, Object attributeValue) {
            this.attributes.put(attributeName, attributeValue);
            return this;
        }

        @Override
        public InternalServerRequest withParam(Map param) {
            // Replaces the whole parameter map, including the default empty one; the raw map goes
            // straight to setParameterMap in call().
            this.paramMap = param;
            return this;
        }

        @Override
        public InternalServerRequest withMethod(String method) {
            // The method string is passed as given to the mock request.
            this.method = method;
            return this;
        }

        @Override
        public String toString() {
            // Shows the path the same way call() picks it; attributes, the resolver and the status
            // lists are left out.
            return "InternalServerRequestInstance {" +
                    "path='" + (resource == null ? path : resource.getPath()) + '\'' +
                    ", selectors='" + selectors + '\'' +
                    ", extension='" + extension + '\'' +
                    ", suffix='" + suffix + '\'' +
                    ", queryString='" + queryString + '\'' +
                    ", characterEncoding='" + characterEncoding + '\'' +
                    ",method='" + method + '\'' +
                    ",params='" + paramMap + '\'' +
                    '}';
        }
    }


}
