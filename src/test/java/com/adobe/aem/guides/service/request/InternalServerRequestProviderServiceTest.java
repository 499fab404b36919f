/*
 * Checks InternalServerRequestProvider against a running host. A request built from path,
 * selectors, extension, query string, method and form parameter reaches the servlet registered at
 * that path, and the servlet's body comes back as bytes. A status outside the acceptable ones
 * throws RequestException, which carries that status.
 */
package com.adobe.aem.guides.service.request;

import host.Host;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.junit.jupiter.api.Test;

import javax.servlet.Servlet;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class InternalServerRequestProviderServiceTest {

    /** A servlet at a path, as the bundle's servlets are, that tells what it was given. */
    static class EchoServlet extends SlingAllMethodsServlet {
        @Override
        protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
            // Writes each request part, separated by spaces, so one assertion checks selectors,
            // extension, form parameter and query parameter together.
            response.getWriter().write(request.getRequestPathInfo().getSelectorString() + " " + request.getRequestPathInfo().getExtension()
                    + " " + request.getParameter("name") + " " + request.getParameter("q"));
        }
    }

    @Test
    void callGivesTheServletsBodyAndAnUnacceptableStatusThrows() throws Exception {
        Properties settings = new Properties();
        // Port 0 makes the host take any free port.
        settings.setProperty("host.port", "0");
        Host host = Host.start(settings);
        try (ResourceResolver resolver = host.newResolver()) {
            host.registerService(Servlet.class, new EchoServlet(), "sling.servlet.paths", "/bin/test/echo");
            InternalServerRequestProvider provider = host.getService(InternalServerRequestProvider.class);

            byte[] body = provider.create().withResourceResolver(resolver).withPath("/bin/test/echo").withSelectors("a.b")
                    .withExtension("json").withQueryString("q=1").withMethod("POST")
                    .withParam(Collections.singletonMap("name", "value")).withAcceptableResponse(200).call();
            // Selectors "a.b", extension "json", name=value and q=1 give "a.b json value 1".
            assertEquals("a.b json value 1", new String(body, StandardCharsets.UTF_8));

            RequestException e = assertThrows(RequestException.class, () -> provider.create().withResourceResolver(resolver)
                    .withPath("/bin/test/none").withAcceptableResponse(200).call());
            // No servlet is at /bin/test/none, so the 404 it gets is outside the acceptable 200.
            assertEquals(404, e.getStatus());
        } finally {
            // Runs after the resolver closes, even when an assertion fails.
            host.stop();
        }
    }
}
