/*
 * Stand-in for the platform's language class (not the platform's code): a language, with an
 * optional country, that LanguageUtil recognised in a code or a path.
 */
package com.day.cq.commons;

import java.util.Locale;

public class Language {

    private final Locale locale;

    public Language(Locale locale) {
        this.locale = locale;
    }

    @Override
    public String toString() {
        return locale.toString();
    }
}
