// Stand-in for the PDF toolkit API (not available from a registry): a PDF name.
package com.adobe.internal.pdftoolkit.core.types;

public final class ASName {

    private final String name;

    private ASName(String name) {
        this.name = name;
    }

    public static ASName create(String name) {
        return new ASName(name);
    }

    public String asString() {
        return name;
    }

    public String toString() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof ASName && ((ASName) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
