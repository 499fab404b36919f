/*
 * Serves POST requests to /bin/dxml/references. For each DITA map or topic path given in the
 * "json" parameter, it returns the repository paths of the nodes that document references, as one
 * JSON object keyed by the requested path. doPost reads the request parameters and the caller's
 * JCR session, and getObject handles each array entry in turn. getData first rewrites each entry
 * into a {path, selector} object, which the chosen strategy factory turns into a CustomReferences
 * reader. A JSONException anywhere in parsing ends the request with status 500 and no body.
 */
package com.adobe.fmdita.link.custom;

import com.adobe.fmdita.uuid.Reference;

import java.io.IOException;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
        paths = { "/bin/dxml/references" },
        methods = "POST",
        metatype = false
)
public class CustomReferenceServlet extends SlingAllMethodsServlet {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        // The session comes from the request's resource resolver, so every node lookup below runs
        // with the caller's repository access.
        Session session = request.getResourceResolver().adaptTo(Session.class);
        String json = request.getParameter("json");
        String date = request.getParameter("versionAsOn");
        // Only the exact string "true" selects version mode; a missing or different value means
        // working-copy mode.
        boolean isVersion = "true".equals(request.getParameter("version"));
        JSONObject res = null;
        try {
            res = getObject(json, date, isVersion, session);
            response.setContentType("application/json;charset=utf-8");
            response.setStatus(SlingHttpServletResponse.SC_OK);
            response.getWriter().println(res.toString());
        } catch (JSONException e) {
            // Content type and body are set only after getObject succeeds, so a parse failure
            // leaves both unset.
            response.setStatus(SlingHttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            log.error(e.getMessage());
        }
    }

    public JSONObject getObject(String json, String date, boolean isVersion, Session session) throws JSONException {
        JSONObject res = new JSONObject();
        JSONArray jsonArray = new JSONArray(json);
        // One factory is chosen for the whole array, so all entries are read either as working
        // copies or as versions.
        StrategyFactory strategyFactory = getStrategyFactoryProducer().getFactory(isVersion);

        for(int i=0; i< jsonArray.length(); i++) {
            // Each array element is passed as text; in version mode without a date an element is
            // an object such as {"/a.ditamap":"1.2"}.
            JSONObject data = getData(jsonArray.get(i).toString(), date, isVersion);
            String path = data.getString("path");
            // A null strategy (unsupported extension or unresolvable version) still produces an
            // entry: the path maps to an empty array.
            CustomReferences strat = strategyFactory.getStrategy(data, session);

            JSONArray paths = new JSONArray();
            if (strat != null) {
                List<Reference> references = strat.getReferences();
                if (references != null) {

                    references.stream().forEach(ref -> {
                        // References whose node cannot be resolved in this session are dropped
                        // without logging.
                        Node node = ref.getNode(session);
                        if (node != null) {
                            try {
                                paths.put(node.getPath());
                            } catch (RepositoryException e) {
                                log.error(e.getMessage());
                            }
                        }
                    });


                }
            }
            // JSONObject.put replaces an existing key, so a path listed twice keeps only the last
            // result.
            res.put(path, paths);

        }



        return res;
    }

    public StrategyFactoryProducer getStrategyFactoryProducer() {
        return new StrategyFactoryProducer();
    }

    /*
     * Input is a path for a working copy; for a version it is either a {path: version} object,
     * or a path whose version is selected by the given date.
     */
    private JSONObject getData(String json, String date, boolean isVersion) throws JSONException {

        // Example: working copy "/t.dita" gives {"path":"/t.dita"}; {"/m.ditamap":"1.1"} with no
        // date gives path "/m.ditamap" and selector {operation DIRECT, version "1.1"}.
        JSONObject res = new JSONObject();

        if(!isVersion) {
            res.put("path", json);
            return res;
        } else {
            if (date == null) {
                JSONObject obj = new JSONObject(json);

                // Only one key of the object is read; when there are several, the one taken
                // depends on the key iteration order.
                String path = obj.keys().next();
                JSONObject selectorObj = new JSONObject();
                selectorObj.put("operation", "DIRECT");
                selectorObj.put("version", obj.getString(path));
                res.put("path", path);
                res.put("selector", selectorObj);
            } else {
                // A date applies to every entry in the request, and each entry is then a plain
                // path string.
                JSONObject selectorObj = new JSONObject();
                selectorObj.put("operation", "DATE");
                selectorObj.put("date", date);
                res.put("path", json);
                res.put("selector", selectorObj);
            }

            return res;
        }
    }

}
