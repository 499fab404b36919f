/*
 * Handles POST requests to /bin/xsd2json by reading the publicId, systemId and file parameters and
 * turning the file reference into a repository path. It then asks the injected Schema2JsonUtil for
 * the schema JSON and writes it back gzip-compressed. Paths inside version storage are redirected
 * to the node named by the version's cq:parentPath property. Any exception, including a missing
 * file parameter or an empty result, ends in a 400 response with a technical-error body instead of
 * the JSON.
 */
package com.adobe.fmdita.resolver;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.ReferenceFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class SchemaServlet to get the schema on demand.
 */

@SlingServlet(paths = "/bin/xsd2json",  methods = "POST", metatype = false)

public class SchemaServlet extends SlingAllMethodsServlet{

	/**
	 * The Constant serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The Constant CQ_PARENTPATH.
	 */
	private static final String CQ_PARENTPATH = "cq:parentPath";

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	@Reference
	Schema2JsonUtil schema2Json;

	protected void doPost(final SlingHttpServletRequest request,
			final SlingHttpServletResponse response) throws IOException{

		// get publicID, systemID, file from request
		try {
			final ResourceResolver resourceResolver = request.getResourceResolver();
			final Session session = resourceResolver.adaptTo(Session.class);
			String publicId = request.getParameter("publicId");
			String systemId = request.getParameter("systemId");
			String pathFromRequest = request.getParameter("file");
			// A missing file parameter leaves path null, which is rejected below rather than
			// passed to getPathToFile.
			String path = pathFromRequest != null ? getPathToFile(pathFromRequest,session) : null;
			if(path != null && path.startsWith("/jcr:system/jcr:versionStorage")){
				// The jcr:content child of the version node is read. If it has no cq:parentPath,
				// the path keeps the appended "/jcr:content" and is used as is.
				path+="/jcr:content";
				Node jcrNode = session.getNode(path);
				if(jcrNode.hasProperty(CQ_PARENTPATH))
					path = jcrNode.getProperty(CQ_PARENTPATH).getValue().toString();
			}
			if (path == null)
				throw new ApplicationException("Exception - file path parameter missing in XHR request");
			// Absent identifiers are replaced by empty strings before resolution.
			if (publicId == null) publicId = "";
			if (systemId == null) systemId = "";
			String output = schema2Json.getSchemaJSON(publicId, systemId, request.getResourceResolver().
					adaptTo(Session.class).getNode(path));
			// A null or empty result is treated as failure and answered with the error response in
			// the catch block.
			if (output == null || output.length() == 0) throw new ApplicationException("No elements found.");
			response.setStatus(SlingHttpServletResponse.SC_OK);
			response.setHeader("Cache-Control", "max-age=300");
			response.setHeader("Content-Encoding", "gzip");
			response.setContentType("application/json;charset=utf-8");
			byte[] gzipRes;
			try(ByteArrayOutputStream out = new ByteArrayOutputStream();GZIPOutputStream gzip = new GZIPOutputStream(out)){
				gzip.write(output.getBytes("UTF-8"));
				// Closing finishes the deflate stream and writes the gzip trailer before the bytes
				// are read; reading first would give a truncated stream. The later automatic close
				// by try-with-resources has no further effect.
				gzip.close();
				gzipRes = out.toByteArray();
			}
			// The length is that of the compressed bytes, matching the gzip Content-Encoding
			// header.
			response.setContentLength(gzipRes.length);
			response.getOutputStream().write(gzipRes);

		} 
		catch (Exception ex) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in Schema to Json");
			// The error object fills the {} placeholder, and the trailing exception makes SLF4J
			// log its stack trace.
			log.warn("Error: Unable to execute doPost in translation due to {}", error, ex);
			ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
		}
	}

	/**
	 * Looks the reference up through ReferenceFactory and returns the found node's path; if no
	 * node is found, the input string is returned unchanged as the path.
	 */
	private String getPathToFile(String path, Session session)
			throws RepositoryException {
		Node srcNode = ReferenceFactory.getInstance().getReference(null, path).getNode(session);
		if(srcNode != null)
			return srcNode.getPath();
		else
			return path;
	}

	protected void bindSchema2Json(Schema2JsonUtil schema2Json) {
		this.schema2Json = schema2Json;
	}
	
	/**
	 * Clears the field only if the departing service is the one currently held.
	 */
	protected void unbindSchema2Json(Schema2JsonUtil util) {
		if(this.schema2Json == util) {
			this.schema2Json = null;
		}
	}
}
