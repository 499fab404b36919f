/*
 * Stand-in for the platform's language helper (not the platform's code): language codes are the
 * ISO 639 languages, with an optional ISO 3166 country after "_" or "-" ("de", "en_US", "fr-ca");
 * a language root is the deepest folder of a path whose name is such a code.
 */
package com.day.cq.commons;

import java.util.Arrays;
import java.util.Locale;

public final class LanguageUtil {

    private LanguageUtil() {
    }

    /** The language of this code, or null when it is not a language code. */
    public static Language getLanguage(String code) {
        if (code == null) {
            return null;
        }
        String[] parts = code.split("[_-]", -1);
        if (parts.length > 2 || !Arrays.asList(Locale.getISOLanguages()).contains(parts[0].toLowerCase(Locale.ROOT))) {
            return null;
        }
        if (parts.length == 2 && !Arrays.asList(Locale.getISOCountries()).contains(parts[1].toUpperCase(Locale.ROOT))) {
            return null;
        }
        return new Language(parts.length == 2 ? new Locale(parts[0].toLowerCase(Locale.ROOT), parts[1].toUpperCase(Locale.ROOT))
                : new Locale(parts[0].toLowerCase(Locale.ROOT)));
    }

    /** The path of the deepest ancestor-or-self of this path that is named by a language code, or null. */
    public static String getLanguageRoot(String path) {
        if (path == null) {
            return null;
        }
        String root = path;
        while (root.lastIndexOf('/') >= 0) {
            if (getLanguage(root.substring(root.lastIndexOf('/') + 1)) != null) {
                return root;
            }
            root = root.substring(0, root.lastIndexOf('/'));
        }
        return null;
    }
}
