package com.adobe.fmdita.profiles;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

public class ProfileUtils {

    /** The string of each value of a multi-valued property, in order. */
    public static String[] convertToArray(Value[] values) throws RepositoryException {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = values[i].getString();
        }
        return strings;
    }
}
