/*
 * Answers a POST whose operation parameter selects the work, and only TOKENIZE is accepted. It
 * reads a JSON object of name-to-text pairs and runs each text through the analyzer from the bound
 * DITASearchSerializer. Each text is then replaced by its tokens joined with single spaces. The
 * map is wrapped under a values key, turned into JSON and percent-encoded before it is written.
 * Any other operation, and any exception, ends in a 400 response with a technical-error body.
 */
package com.adobe.fmdita.dita.serialization;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.exception.InvalidDXMLOperation;
import com.adobe.fmdita.service.DITASearchSerializer;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*** Query tokenizer servlet
 **/

@SlingServlet(paths = "/bin/fmdita/querytokenizer", methods = "POST", metatype = false)
public class QueryTokenizerServlet extends SlingAllMethodsServlet {
  private static final Logger LOGGER = LoggerFactory.getLogger(QueryTokenizerServlet.class);
  private static final Gson gson = new Gson();

  @Reference
  DITASearchSerializer serializer;

  @Override
  protected void doPost(final SlingHttpServletRequest request, 
                final SlingHttpServletResponse response) throws ServletException, IOException {
    try {
      // The value is decoded as UTF-8 and upper-cased, so tokenize and Tokenize both select the
      // TOKENIZE case.
      String operation = URLDecoder.decode(request.getParameter("operation"),"UTF-8").toUpperCase();
      switch(operation) {
        case "TOKENIZE":
          String values = URLDecoder.decode(request.getParameter("values"),"UTF-8");
          // The anonymous TypeToken subclass keeps the generic map type, so Gson builds a HashMap
          // of strings to strings.
          Map<String, String> queries = gson.fromJson(values,
              new TypeToken<HashMap<String, String>>() {
              }.getType());
          
          // Putting a new value for an existing key is not a structural change, so replacing
          // values while iterating the key set is allowed. If one value fails to tokenize, it
          // stays as sent and the rest are still processed.
          queries.keySet().forEach((t) -> {
            try {
              queries.put(t, analyze(queries.get(t)));
            } catch (IOException ex) {
              LOGGER.info("Error: Failed tokenizing '{}'", queries.get(t));
              LOGGER.debug("Failed tokenizing '{}'", queries.get(t), ex);
            }
          });
          
          Map<String,Map<String,String>> result = new HashMap<>();
          result.put("values", queries);
          
          response.setContentType("text/html");
          response.setStatus(HttpServletResponse.SC_OK);
          // The JSON is percent-encoded as a whole, so the client has to decode the body before
          // parsing it.
          response.getOutputStream().print(encodeURIComponent(gson.toJson(result)));
          break;
        
        default:
          throw new InvalidDXMLOperation("Not a valid operation");
      }
    } catch (Exception e) {
      DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in QueryTokenizer ");
      LOGGER.warn("Error: {}", error, e);
      ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
              "application/json;charset=utf-8");
    }
  }
  
  protected String analyze(String text) throws IOException {
    try (TokenStream stream = serializer.getTextAnalyzer().tokenStream("default", text)) {
      // The attribute object is shared and refilled on each incrementToken, so it is read inside
      // the loop for every token.
      CharTermAttribute attr = stream.addAttribute(CharTermAttribute.class);
      // Lucene's TokenStream contract requires reset before the first incrementToken call.
      stream.reset();
      StringBuilder result = new StringBuilder();
      while(stream.incrementToken()) {
        result.append(attr.toString()).append(' ');
      }
      // Each token is followed by one space, and trim drops the last one, so tokens a and b give
      // "a b". Text with no tokens gives an empty string.
      return result.toString().trim();
    }
  }
  
  protected String encodeURIComponent(String text) throws UnsupportedEncodingException {
    // URLEncoder turns spaces into + and escapes ( ) ' ! ~, and the replacements turn those back
    // and write spaces as %20. A literal + is already %2B at this point, so only spaces are
    // affected. For example, "a b(c)" becomes a+b%28c%29 and then a%20b(c).
    return URLEncoder.encode(text, "UTF-8")
      .replaceAll("\\%28", "(")
      .replaceAll("\\%29", ")")
      .replaceAll("\\+", "%20")
      .replaceAll("\\%27", "\'")
      .replaceAll("\\%21", "!")
      .replaceAll("\\%7E", "~");
  }
  
  // Explicitly bind a DITASearchSerializer instance
  protected void bindSerializer(final DITASearchSerializer serializer) {
    this.serializer = serializer;
  }

  // Unbind DITASearchSerializer instance
  protected void unbindSerializer(final DITASearchSerializer serializer) {
    // Clearing only on a matching instance keeps a late unbind of an older serializer from
    // removing a newer one.
    if (this.serializer == serializer) {
      this.serializer = null;
    }
  }
}
