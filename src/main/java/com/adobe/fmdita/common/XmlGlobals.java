package com.adobe.fmdita.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class XmlGlobals {

    /** Extensions, in lower case and without the dot, of the files that are DITA documents. */
    public static final Collection<String> DITA_FILE_EXTENSIONS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("dita", "ditamap", "bookmap", "xml")));
}
