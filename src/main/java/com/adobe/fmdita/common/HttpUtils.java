/*
 * OSGi service that sends a UTF-8 string body by HTTP POST with the given headers and returns the
 * response body as a string. Any status other than the expected one is treated as an error.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.exception.GuidesException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(HttpUtils.class)
public class HttpUtils {

	private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

	public String postEntity(String targetUrl, String payload, Map<String, String > headers, int expectedStatus) {
		// A new client is built for each call and closed when the call returns or fails.
		try(CloseableHttpClient client = HttpClientBuilder.create().build()) {
			log.info("Calling publish service at {}", targetUrl);

			// request body from the payload
			ByteArrayEntity entity = new ByteArrayEntity(payload.getBytes(StandardCharsets.UTF_8));

			HttpPost request = new HttpPost(targetUrl);

			for (Map.Entry<String, String > header : headers.entrySet()) {
				request.addHeader(header.getKey(), header.getValue());
			}
			request.setEntity(entity);

			HttpResponse response = client.execute(request);

			// A missing status line skips the status check and the body is returned.
			if (response.getStatusLine() != null
					&& response.getStatusLine().getStatusCode() != expectedStatus) {
				log.error("Error received from remote service with status code {}", response.getStatusLine().getStatusCode());
				throw new GuidesException("Error received from remote service");
			}

			// return the response body as a string
			return EntityUtils.toString(response.getEntity());

		} catch (Exception e) {
			// Every failure, including the status error thrown above, is logged and rethrown
			// wrapped in a new GuidesException.
			log.error("Error in triggering publishing ", e);
			throw new GuidesException("Error in triggering publishing ", e);
		}
	}
}
