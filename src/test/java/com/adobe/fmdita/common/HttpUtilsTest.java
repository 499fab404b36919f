/*
 * Runs a JDK HttpServer on a loopback port that echoes the X-Job header and the request body, then
 * calls the HttpUtils service of an embedded host against it. The endpoint answers 201 to every
 * request, so a call expecting 201 returns the body and a call expecting 200 must throw.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.exception.GuidesException;
import com.sun.net.httpserver.HttpServer;
import host.Host;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HttpUtilsTest {

    @Test
    void postEntityReturnsTheBodyAndAWrongStatusThrows() throws Exception {
        // Binding to port 0 picks a free port, which the URL below reads back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/publish", exchange -> {
            // The reply is the header value, a colon and the request body, so a header of 7 and a
            // body of {"map":"m"} give 7:{"map":"m"}.
            byte[] out = (exchange.getRequestHeaders().getFirst("X-Job") + ":"
                    + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        Properties settings = new Properties();
        settings.setProperty("host.port", "0");
        Host host = Host.start(settings);
        try {
            HttpUtils http = host.getService(HttpUtils.class);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/publish";
            assertEquals("7:{\"map\":\"m\"}", http.postEntity(url, "{\"map\":\"m\"}", Collections.singletonMap("X-Job", "7"), 201));
            // The server still answers 201, so the expected status of 200 does not match and
            // postEntity throws GuidesException.
            assertThrows(GuidesException.class, () -> http.postEntity(url, "{}", Collections.emptyMap(), 200));
        } finally {
            // The host and the HTTP server are both stopped in finally, so a failed assertion
            // still frees both ports.
            host.stop();
            server.stop(0);
        }
    }
}
