/*
 * Handles a find-and-replace POST: it reads and URL-decodes the request parameters, packs the
 * flags into an options map and hands the work to the bound Replacer. The Replacer runs either
 * across many files or in one file. The per-path results are wrapped in a ReplaceResult and sent
 * back as JSON. Any exception along the way becomes a 400 response carrying a technical-error
 * body.
 */
package com.adobe.fmdita.dita.replace;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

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

@SlingServlet(paths = { "/bin/fmdita/replace" }, methods = { "GET,POST" }, metatype = false)
public class ReplacerServlet extends SlingAllMethodsServlet {
	private static final Logger LOG = LoggerFactory.getLogger(ReplacerServlet.class);

	@Reference
	Replacer replacer;

	@SuppressWarnings("null")
	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws ServletException, IOException {

		try {
			Session session = request.getResourceResolver().adaptTo(Session.class);
			// The single-argument decode uses the platform default charset. A missing required
			// parameter makes decode throw, which ends in the catch block and a 400 response.
			String path = URLDecoder.decode(request.getParameter("path"));
			String hitCount = URLDecoder.decode(request.getParameter("hitCount"));
			String findText = URLDecoder.decode(request.getParameter("findtext"));
			String replaceText = URLDecoder.decode(request.getParameter("replacetext"));
			String createVersion = URLDecoder.decode(request.getParameter("createversion"));
			String versionComments = URLDecoder.decode(request.getParameter("verioncomments"));
			// These five values are passed on undecoded and may be null. HashMap accepts null
			// values, so a missing one reaches the Replacer as null.
			String batch = (request.getParameter("batch"));
			String wait = (request.getParameter("wait"));
			String exact = (request.getParameter("exact"));
			String type = (request.getParameter("type"));
			String direct = request.getParameter("direct");

			if (StringUtils.isEmpty(type)) {
				type = "PATH";
			}

			// An unknown type name makes valueOf throw, which lands in the catch block. For
			// example, type=path becomes PATH after upper-casing.
			FinderType finderType = FinderType.valueOf(type.toUpperCase());

			String ignorePaths = "";

			String strIgnoredParam = request.getParameter("ignoredpaths");
			if (strIgnoredParam != null) {
				ignorePaths = URLDecoder.decode(strIgnoredParam);
			}

			Map<String, String> options = new HashMap<>();
			Map<String, String> results = new HashMap<>();
			String strResult;
			boolean hasNoVersionError = false;

			// Case-insensitive matching is always requested, and the caller cannot turn it off.
			options.put("ignorecase", "true");
			options.put("createversion", createVersion);
			options.put("verioncomments", versionComments);
			options.put("ignoredpaths", ignorePaths);
			options.put("batch", batch);
			options.put("wait", wait);
			options.put("exact", exact);
			options.put("direct", direct);

			// A hit count of -1 selects a replace across everything the finder type reaches. Any
			// other value, such as 3, replaces only in the single file at path.
			if (hitCount.equalsIgnoreCase("-1")) {
				results = replacer.replaceAll(session, path, findText, replaceText, options,
						request.getResourceResolver(), finderType);

			} else {
				hasNoVersionError = false;
				strResult = replacer.replaceAllInFile(session, path, findText, replaceText, options,
						request.getResourceResolver());
				// A result of NOVERSION, compared ignoring case, is not stored as a path result.
				// It only raises the no-version flag returned in the response.
				if (!strResult.equalsIgnoreCase("NOVERSION")) {
					results.put(path, strResult);
				} else {
					hasNoVersionError = true;
				}
				// The session is saved here only in the single-file branch.
				session.save();
			}

			ReplaceResult result = new ReplaceResult(results);
			result.setNoVersionCreated(hasNoVersionError);
			Gson gson = new Gson();
			String strRetVal = gson.toJson(result);
			ResponseUtils.sendSuccessResponse(response, strRetVal);

		} catch (Exception e) {
			// Every failure, whether bad input or an error during the replace, is reported as 400
			// with the same generic message. The details go only to the log.
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in replace all");
			LOG.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
		}

	}

	// Explicitly bind a Replacer instance
	protected void bindReplacer(final Replacer replacer) {
		this.replacer = replacer;
	}

	// Unbind Replacer instance
	protected void unbindReplacer(final Replacer replacer) {
		// Clearing only when the same instance is passed keeps a late unbind of an older Replacer
		// from wiping a newer binding.
		if (this.replacer == replacer) {
			this.replacer = null;
		}
	}


}
