package com.adobe.fmdita.common;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiscUtils {

    private static final Logger log = LoggerFactory.getLogger(MiscUtils.class);

    /**
     * Splits around the matches of a regular expression, as String.split does, so that a path cut
     * here gives the same segments as path.split("/"): "/a/b" gives ["", "a", "b"]. Null or ""
     * gives an empty array.
     */
    public static String[] split(String input, String regex) {
        if (input == null || input.isEmpty()) {
            return new String[0];
        }
        return input.split(regex);
    }

    /** Closes the stream if there is one; a failure to close is only logged. */
    public static void silentCloseInputStream(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            log.debug("Unable to close stream", e);
        }
    }
}
