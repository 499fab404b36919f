package com.adobe.fmdita.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.io.IOUtils;

public class XUtils {

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String convertStreamToString(InputStream stream) {
        try (InputStream in = stream) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The values of a single or multi-valued property as strings; an empty array when it is absent. */
    public static String[] getStringsProperty(Node node, String name) throws RepositoryException {
        if (!node.hasProperty(name)) {
            return new String[0];
        }
        Property property = node.getProperty(name);
        if (!property.isMultiple()) {
            return new String[] {property.getString()};
        }
        Value[] values = property.getValues();
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = values[i].getString();
        }
        return strings;
    }
}
