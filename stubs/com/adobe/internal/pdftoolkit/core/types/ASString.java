// Stand-in for the PDF toolkit API (not available from a registry): a PDF text string.
package com.adobe.internal.pdftoolkit.core.types;

public final class ASString {

    private final String value;

    public ASString(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
