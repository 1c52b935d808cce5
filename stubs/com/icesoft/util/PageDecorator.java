// Stand-in for the ICEbrowser page decoration API (not available from a registry): the header and
// footer bands printed on each page, and the error raised when a band has no room.
package com.icesoft.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PageDecorator {

    private final List decorations = new ArrayList();

    public void addDecoration(HeaderFooterDecoration decoration) {
        decorations.add(decoration);
    }

    public List getDecorations() {
        return decorations;
    }

    /** The decoration of that type ("header" or "footer"), or null. */
    public HeaderFooterDecoration getDecoration(String type) {
        for (Iterator it = decorations.iterator(); it.hasNext();) {
            HeaderFooterDecoration d = (HeaderFooterDecoration) it.next();
            if (d.getType().equalsIgnoreCase(type)) {
                return d;
            }
        }
        return null;
    }

    /**
     * A header or footer band of the given height, in inches. A band needs room: a height that is
     * not positive raises InvalidHeaderFooterSizeException.
     */
    public static class HeaderFooterDecoration {

        public static final String HEADER = "header";
        public static final String FOOTER = "footer";

        private final String type;
        private final double size;

        public HeaderFooterDecoration(String type, double size) {
            if (!(size > 0)) {
                throw new InvalidHeaderFooterSizeException(type, size);
            }
            this.type = type;
            this.size = size;
        }

        public String getType() {
            return type;
        }

        public double getSize() {
            return size;
        }

        public static class InvalidHeaderFooterSizeException extends RuntimeException {

            private final String type;
            private final double size;

            public InvalidHeaderFooterSizeException(String type, double size) {
                super("The " + type + " has no room: its size is " + size);
                this.type = type;
                this.size = size;
            }

            public String getType() {
                return type;
            }

            public double getSize() {
                return size;
            }
        }
    }
}
