// Stand-in for the locale type of the PDF toolkit's text services (not available from a registry).
package com.adobe.agl.util;

import java.util.Locale;

public final class ULocale {

    /** The language-neutral locale. */
    public static final ULocale ROOT = new ULocale(Locale.ROOT);

    private final Locale locale;

    private ULocale(Locale locale) {
        this.locale = locale;
    }

    public Locale toLocale() {
        return locale;
    }

    public String toString() {
        return locale.toString();
    }
}
