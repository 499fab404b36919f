/*
 * Collects the whitespace-separated tokens of a configured list of attributes from every element
 * it visits, and later renders them as JSON. Each call to visit adds to the shared cAttrMap, so
 * getCAttr is meant to be called after the traversal ends. The sets merge repeats, both within one
 * attribute value and across elements.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.AttributeParser;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.DOMVisitor;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class DOMConditionalAttributeCollector implements DOMVisitor {
    /**
     * Attribute names to read from each element. They are fixed at construction.
     */
    private List<String> cAttrList = null;
    /**
     * Maps an attribute name to every distinct token seen for it. A key exists only after that
     * attribute has yielded at least one token.
     */
    private final Map<String, Set<String>> cAttrMap = new HashMap<String, Set<String>>();
    /**
     * Each non-empty set goes through AttributeParser, and the result becomes the JSON value for
     * that attribute name. If nothing was collected, the result is the empty object "{}".
     */
    public String getCAttr() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Set<String>> attr:this.cAttrMap.entrySet()) {
            Set<String> values = attr.getValue();
            if (values!=null && !values.isEmpty()) {
                json.put(attr.getKey(), new AttributeParser().parseAndGetAttributeList(values));
            }
        }
        return json.toString();
    }

    public DOMConditionalAttributeCollector(List<String> cAttrList) {
        this.cAttrList = cAttrList;
    }

    @Override
    public void visit(Element el, String source, String enc)
        throws ApplicationException {
        try {
            // A null cAttrList throws NullPointerException here, and the catch below rethrows it
            // as ApplicationException.
            for (String attribute : cAttrList) {
                String value = el.getAttribute(attribute);
                // DOM getAttribute returns an empty string for an absent attribute, so this check
                // skips both missing and blank values.
                if (!StringUtils.isBlank(value)) {
                    Set<String> values = new HashSet<String>();
                    // For example, " a  b a " splits into a, b, a. omitEmptyStrings drops the
                    // empty piece before the leading space, and the set keeps {a, b}.
                    values.addAll(Arrays.asList(split(value, "\\s+"))); //$NON-NLS-1$
                    if (!values.isEmpty()) {
                        // The set is created lazily, on the first attribute value that has tokens.
                        if (!cAttrMap.containsKey(attribute)) {
                            cAttrMap.put(attribute, new HashSet<String>());
                        }
                        Set<String> cAttrSet = cAttrMap.get(attribute);
                        cAttrSet.addAll(values);
                    }
                }
            }
        } catch (Exception ex) {
            throw new ApplicationException(ex.getMessage(), ex);
        }
    }
    private static String[] split(String input, String splitChars) {
        return Iterables.toArray(Splitter.onPattern(splitChars).omitEmptyStrings().split(input),
            String.class);
    }
}
