package com.adobe.fmdita.uuid.upgrade;

import com.adobe.dxml.common.dto.error.DxmlApiErrorText;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Servlet which upgrades maps and topics with uuid. These parameters control the behavior of this script:
 *<pre>
{@code
		 
		  - doReviews=true/false;             //default : false  Will store review edits along with maps and topics.
		  - doBaselines=true/false;           //default : true   Will store baseline edit along with maps and topics.
		  - ignoreImageVersions=true/false;   //default : false  Will store already versioned images.
		  - starlingBuild=<version>;          //default :        4.0
		  - processLevel=<number>;            //default :        1 (0:only create uuid for all nodes, 1: update everything as specified by above settings)
		                                          
		  - root=<Root from where script to be executed>
}
</pre>  
 * <br/>
 * For example, below url will set doReviews to true : </br>
 * <pre>{@code
 *   http://localhost:4502/bin/dxml/uuid_upgrade?doReviews=true
 * }</pre>
 * 
 */
@SlingServlet(paths = "/bin/dxml/uuid_upgrade", methods = "GET,POST", metatype = false)
@SuppressWarnings("serial")
public class UuidUpgradeServlet extends SlingAllMethodsServlet
{
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    protected void doGet( SlingHttpServletRequest request, SlingHttpServletResponse response ) throws IOException
    {
       // GET and POST share one handler, so the upgrade can be started with either method and the
       // same parameters.
       process(request, response);
    }
    
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        process(request, response);
    }
    
    private void process( SlingHttpServletRequest request, SlingHttpServletResponse response )
    {
        try 
        {
            // A missing or blank value falls back to the default. Any value other than "true" (in
            // any case) counts as false, so "yes" or "1" turns the option off.
            String doReviewsStr = request.getParameter("doReviews");
            boolean doReviews = false;
            if(StringUtils.isBlank(doReviewsStr))
                doReviews = false;
            else
                doReviews = doReviewsStr.equalsIgnoreCase("true");

            String doBaselinesStr = request.getParameter("doBaselines");
            // Unlike the other flags, this one defaults to true. An explicit non-"true" value
            // still turns it off.
            boolean doBaselines = true;
            if(StringUtils.isBlank(doBaselinesStr))
                doBaselines = true;
            else
                doBaselines = doBaselinesStr.equalsIgnoreCase("true");
            String ignoreImageVersionStr=request.getParameter("ignoreImageVersions");
            boolean ignoreImageVersion = false;
            if(StringUtils.isBlank(ignoreImageVersionStr))
                ignoreImageVersion = false;
            else
                ignoreImageVersion = ignoreImageVersionStr.equalsIgnoreCase("true");

            String starlingBuild = request.getParameter("starlingBuild");
            if(StringUtils.isBlank(starlingBuild))
                starlingBuild = "4.0";
            String processLevelStr=request.getParameter("processLevel");
            long processLevel = 1;
            // A non-numeric value makes parseLong throw. The catch below then answers 400 before
            // any upgrade work starts.
            if(!StringUtils.isBlank(processLevelStr))
            	processLevel = Long.parseLong(processLevelStr);
            // Passed on as given; null when the parameter is absent.
            String rootFolder = request.getParameter("root");
            PrintWriter writer=  response.getWriter();
            // Status and headers are set before execute() writes progress to the writer. no-store
            // keeps clients and proxies from caching that run-specific output.
            response.setStatus(SlingHttpServletResponse.SC_OK);
            response.setContentType("text/plain;charset=utf-8");
            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            UuidUpgrade upgrade = new UuidUpgrade(rootFolder, doReviews, doBaselines, starlingBuild, processLevel, ignoreImageVersion, request.getResourceResolver(), writer);
            upgrade.execute();
            // Pushes any buffered progress text to the client once the upgrade returns.
            response.flushBuffer();
        }
        catch(Exception e)
        {
            // Any failure, including a bad processLevel, ends here, whichever HTTP method was
            // used.
            final DxmlApiErrorText error = new DxmlApiErrorText(DxmlErrorCodes.TECHNICAL_ERROR, "Unable to execute doGet in UuidUpgrade");
            log.error("Error: Unable to execute doGet in UuidUpgrade due to {}", error, e);
            /* If an exception occurs, it returns a 400 error with the error text. */
            ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "text/plain;charset=utf-8");
        }
    }
}
