/*
 * On each call, serialize reads the search configuration, picks the rules for the file's extension
 * and parses the original rendition with the calling thread's cached DOM parser. It gathers the
 * raw text of all rules into one buffer per field, then runs each buffer once through tokenize,
 * which follows the Lucene TokenStream call order. setTextAnalyzer swaps the analyzer used for
 * every later call.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.dita.serialization.CustomLuceneAnalyzer;
import com.adobe.fmdita.dita.serialization.SerializationConfig;
import com.adobe.fmdita.dita.serialization.SerializationConfigParser;
import com.adobe.fmdita.dita.serialization.SerializationRule;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.profiles.ProfileCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Writes the search fields of a DITA file. The rules of the search configuration
 * (fmdita/config/searchconfig.xml under /apps, else under /libs) for the file's extension each
 * select elements by XPath; their text (text="yes") and the values of the rule's attribute set,
 * as the text analyzer's tokens joined by spaces, go into the property named by the rule's field
 * on the file's jcr:content. A field with no tokens is removed. The caller saves.
 */
@Component(metatype = false, immediate = true)
@Service(DITASearchSerializer.class)
public class DITASearchSerializerImpl implements DITASearchSerializer {

    private static final Logger log = LoggerFactory.getLogger(DITASearchSerializerImpl.class);

    static final String CONFIG = "fmdita/config/searchconfig.xml";

    private final SerializationConfigParser parser = new SerializationConfigParser();

    /**
     * Not final: setTextAnalyzer replaces it.
     */
    private Analyzer textAnalyzer = new CustomLuceneAnalyzer();

    @Override
    public void serialize(Node node) throws ApplicationException {
        try {
            Session session = node.getSession();
            // A configuration under /apps overrides the one under /libs. When both exist, only the
            // /apps one is read.
            String configPath = session.nodeExists("/apps/" + CONFIG) ? "/apps/" + CONFIG : "/libs/" + CONFIG;
            // Null when neither path exists, which ends the call below without writing any field.
            SerializationConfig config = session.nodeExists(configPath) ? parser.parse(session.getNode(configPath)) : null;
            List<SerializationRule> rules = config == null ? null
                    : config.getRules(FilenameUtils.getExtension(node.getName()).toLowerCase());
            if (rules == null) {
                log.debug("No search rules for {}", node.getPath());
                return;
            }
            Document doc;
            try (InputStream in = NodeUtils.getJcrData(node.getNode("jcr:content/renditions/original"))) {
                // This parser reads the DTDs, so default attributes such as @class are present
                // when the rules' XPaths run.
                doc = ProfileCache.getInstance().getDomParserFromNode(node).parse(in);
            }
            XPath xPath = XPathFactory.newInstance().newXPath();
            // Rules that share a field name append to one buffer, so their text ends up combined
            // in one property. Insertion order keeps the fields in the order their first rule
            // appears.
            Map<String, StringBuilder> fields = new LinkedHashMap<>();
            for (SerializationRule rule : rules) {
                // The field is created even when its rule matches nothing, so an older value of
                // that field is removed below.
                StringBuilder field = fields.computeIfAbsent(rule.getFieldName(), name -> new StringBuilder());
                NodeList matches = (NodeList) xPath.evaluate(rule.getxPath(), doc, XPathConstants.NODESET);
                for (int i = 0; i < matches.getLength(); i++) {
                    // Text nodes apart, so that the text of one element does not run into the next.
                    NodeList text = rule.getTextFlag() ? (NodeList) xPath.evaluate(".//text()", matches.item(i), XPathConstants.NODESET) : null;
                    for (int t = 0; text != null && t < text.getLength(); t++) {
                        // Each text node gets a leading space. For <p>a<b>b</b>c</p> the buffer
                        // gets " a b c" instead of "abc".
                        field.append(' ').append(text.item(t).getNodeValue());
                    }
                    // Only element matches contribute attribute values. getAttribute gives "" for
                    // an absent attribute, which adds just a space.
                    if (rule.getAttributeSet() != null && matches.item(i) instanceof Element) {
                        for (String attr : rule.getAttributeSet().getAttrNames()) {
                            field.append(' ').append(((Element) matches.item(i)).getAttribute(attr));
                        }
                    }
                }
            }
            Node content = node.getNode(JcrConstants.JCR_CONTENT);
            for (Map.Entry<String, StringBuilder> field : fields.entrySet()) {
                String tokens = tokenize(field.getValue().toString());
                // Setting a null value removes the property. A field whose buffer held only spaces
                // is therefore dropped.
                content.setProperty(field.getKey(), tokens.isEmpty() ? null : tokens);
            }
        } catch (Exception e) {
            // Every failure, including a parse or XPath error, reaches the caller as one
            // ApplicationException with the cause attached.
            throw new ApplicationException("Failed to serialize for search", e);
        }
    }

    private String tokenize(String text) throws IOException {
        try (TokenStream stream = textAnalyzer.tokenStream("default", text)) {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            // reset must come before the first incrementToken, and end after the last one. The
            // try-with-resources closes the stream.
            stream.reset();
            StringBuilder tokens = new StringBuilder();
            while (stream.incrementToken()) {
                // term is one attribute that the stream overwrites on each step, so its text is
                // copied out at once.
                tokens.append(term.toString()).append(' ');
            }
            stream.end();
            // trim removes the trailing space. The result is "" when the analyzer yields no
            // tokens.
            return tokens.toString().trim();
        }
    }

    @Override
    public void setTextAnalyzer(Analyzer textAnalyzer) {
        this.textAnalyzer = textAnalyzer;
    }

    @Override
    public Analyzer getTextAnalyzer() {
        return textAnalyzer;
    }
}
