/*
 * Collects the plain text of a DITA topic or map title from a SAX parse, with conref and conkeyref
 * targets put in place of their content. startElement pushes one StackElement per element,
 * characters adds text to the element on top, and endElement pops it and folds its text into its
 * parent. When a title element closes, its text is appended to the caller's titleBuilder. Conrefs
 * into the file at conrefPath are answered from idInfoMap, other conrefs through the
 * ConrefResolver, and conkeyrefs through the key space, so the setters should run before parsing.
 */
package com.adobe.fmdita.postprocess.titleupdater;

import com.adobe.fmdita.common.ConrefResolver;
import com.adobe.fmdita.common.DxmlUtilityService;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.service.OSGIServiceUtil;

import java.util.ArrayDeque;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.LoginException;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class TitleUpdateContentHandler implements ContentHandler {

    /**
     * Per-element parse state: the flags decide whether the element's text counts as title text,
     * and whether its children's text is kept or replaced by resolved reference content.
     */
    static class StackElement {
        boolean hasConref = false;
        boolean hasConkeyref = false;
        boolean isTitle = false;
        boolean isTopic = false;
        boolean isMap;
        StringBuilder textContent = new StringBuilder();

    }

    ArrayDeque<StackElement> stack = new ArrayDeque<StackElement>();
    /**
     * Conrefs whose file part resolves to exactly this path are answered from idInfoMap instead of
     * the repository.
     */
    String conrefPath;
    String topicPath;
    StringBuilder titleBuilder;
    /**
     * Keyed by the id after the last '/' of a conref fragment; an entry is used only when its
     * nodeName equals the referencing element's name.
     */
    private Map<String, TopicIdInfo> idInfoMap;
    private ConrefResolver conrefResolver;
    private Map<String, String> keySpace;

    public TitleUpdateContentHandler(String topicPath, String conrefPath, StringBuilder titleBuilder) {
        this.topicPath = topicPath;
        this.conrefPath = conrefPath;
        this.titleBuilder = titleBuilder;
    }

    @Override
    public void setDocumentLocator(Locator locator) {

    }

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {

    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {

    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {
        StackElement elementInfo = new StackElement();
        String elClass = atts.getValue("class");

        if (elClass != null) {
            elementInfo.isTopic = elClass.contains("topic/topic");
            elementInfo.isMap = elClass.contains("map/map");
            // Only an element whose immediate parent is a topic or map counts as a title, so a
            // topic/title element one level deeper, for example under a section, is not collected.
            elementInfo.isTitle = !stack.isEmpty() && (stack.peek().isTopic || stack.peek().isMap)
                    && elClass.contains("topic/title");

            String conref = atts.getValue("conref");
            boolean hasConref = conref != null;
            elementInfo.hasConref = hasConref;
            if (hasConref) {
                String resolvedConref = resolveConref(
                        StringUtils.isEmpty(qName) ? localName : qName,
                        conref);
                // A null result adds no text, but hasConref stays true, so the element's own
                // children are still kept out of its text.
                if (resolvedConref != null) {
                    elementInfo.textContent.append(resolvedConref);
                }
            }

            String conkeyref = atts.getValue("conkeyref");
            boolean hasConkeyref = conkeyref != null;
            elementInfo.hasConkeyref = hasConkeyref;
            if (hasConkeyref) {
                String resolvedConkeyref = resolveConkeyref(StringUtils.isEmpty(qName) ? localName : qName, conkeyref);
                if (resolvedConkeyref != null) {
                    elementInfo.textContent.append(resolvedConkeyref);
                }
            }
        }
        stack.push(elementInfo);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        if (!stack.isEmpty()) {
            StackElement elementInfo = stack.pop();
            if (!stack.isEmpty()) {
                StackElement parentElement = stack.peek();
                // A parent with a conref or conkeyref already holds the resolved text, so its
                // children's text is dropped rather than added after it.
                if (!parentElement.hasConref && !parentElement.hasConkeyref) {
                    parentElement.textContent.append(elementInfo.textContent);
                }
            }
            // Each qualifying title appends here when it closes, so nested topics that each have a
            // title all add their titles, joined with no separator.
            if (elementInfo.isTitle) {
                titleBuilder.append(elementInfo.textContent);
            }
        }
    }

    /**
     * SAX may split one text run over several calls; appending each piece keeps the run whole.
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (!stack.isEmpty()) {
            StackElement elementInfo = stack.peek();
            if (!elementInfo.hasConref && !elementInfo.hasConkeyref) {
                elementInfo.textContent.append(new String(ch, start, length));
            }
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data)
            throws SAXException {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    /**
     * Returns null when the value has no '#' or a same-file target is missing or has another
     * element name, and an empty string when the resolver finds nothing or any step throws. For
     * example "../c.dita#t1/p2" gives file "../c.dita", made absolute against topicPath, and id
     * "p2"; "#t1/p2" uses topicPath itself as the file.
     */
    String resolveConref(String name, String value) {
        try {
            if (value == null || value.indexOf("#") == -1) {
                return null;
            }
            String conrefFilePath = value.substring(0, value.indexOf("#"));
            String conrefId = value.substring(value.indexOf("#") + 1);
            conrefId = conrefId.substring(conrefId.lastIndexOf('/') + 1);
            if (conrefFilePath.isEmpty()) {
                conrefFilePath = topicPath;
            } else if (!conrefFilePath.startsWith("/")) {
                conrefFilePath = PathUtils.getAbsolutePath(topicPath, conrefFilePath);
            }
            // Paths are compared by exact string equality, so the changed file's new content from
            // idInfoMap is used only when the computed path matches conrefPath as written.
            if (conrefFilePath.equals(conrefPath)) {
                TopicIdInfo idInfo = idInfoMap.get(conrefId);
                if (idInfo != null && name.equals(idInfo.nodeName)) {
                    return idInfo.textContent;
                } else {
                    return null;
                }
            } else {
                if (conrefResolver == null) {
                    return null;
                }
                if (Environment.isUUID()) {
                    // Conref value at this point might be href="UUID#id" so convert to path
                    // which conref resolver expects
                    value = resolveUuidPathInConref(value);
                }
                Node resolvedConref;
                resolvedConref = conrefResolver.resolveConref(name, value, topicPath);
                if (resolvedConref == null) {
                    return "";
                } else {
                    return resolvedConref.getTextContent();
                }
            }
        } catch (Exception e) {
            return "";
        }
    }

    private String resolveUuidPathInConref(String value) throws LoginException {
        String conrefFilePath = StringUtils.substringBefore(value, "#");
        String conrefId = StringUtils.substringAfter(value, "#");
        DxmlUtilityService dxmlUtilityService = OSGIServiceUtil.getService(
                TitleUpdateContentHandler.class,
                DxmlUtilityService.class);
        conrefFilePath = dxmlUtilityService.getPathFromUUID(conrefFilePath);
        return conrefFilePath + "#" + conrefId;
    }

    /**
     * Resolves a value of the form key/id: the key's file path from keySpace is joined with the id
     * as path#id and handed to the ConrefResolver with the element name. For example "common/p1"
     * with common mapped to "/docs/c.dita" becomes "/docs/c.dita#p1". A value with no '/', an
     * unknown key, a missing target or any exception gives an empty string.
     */
    String resolveConkeyref(String name, String value) {
        try {
            if (!value.contains("/")) {
                return "";
            }
            String key = StringUtils.substringBefore(value, "/");
            String val = StringUtils.substringAfter(value, "/");
            if (keySpace != null && keySpace.containsKey(key)) {
                String resolvedPath = keySpace.get(key);
                String conref = resolvedPath + "#" + val;
                Node resolvedConref = conrefResolver.resolveConref(name, conref, topicPath);
                if (resolvedConref == null) {
                    return "";
                } else {
                    return resolvedConref.getTextContent();
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    public TitleUpdateContentHandler setConrefResolver(ConrefResolver conrefResolver) {
        this.conrefResolver = conrefResolver;
        return this;
    }

    public TitleUpdateContentHandler setIdInfoMap(Map<String, TopicIdInfo> idInfoMap) {
        this.idInfoMap = idInfoMap;
        return this;
    }

    public TitleUpdateContentHandler setKeyspace(Map<String, String> keySpace) {
        this.keySpace = keySpace;
        return this;
    }
}
