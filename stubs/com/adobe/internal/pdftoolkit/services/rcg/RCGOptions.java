// Stand-in for the PDF toolkit API (not available from a registry): the box and defaults rich text is laid out with.
package com.adobe.internal.pdftoolkit.services.rcg;

public class RCGOptions {

    final double width;
    final double height;
    String defaultStyle;
    RCGOverflowMode overflow;
    RCGAlignment verticalAlignment;
    RCGWrapOption wrap;

    public RCGOptions(double width, double height) {
        this.width = width;
        this.height = height;
    }

    /** CSS declarations, e.g. "font: 'Courier' 10pt". */
    public void setDefaultStyle(String style) {
        this.defaultStyle = style;
    }

    /** Unset, text that does not fit runs over the box. */
    public void setOverflow(RCGOverflowMode mode) {
        this.overflow = mode;
    }

    /** Unset, text starts at the top of the box. */
    public void setVerticalAlignment(RCGAlignment alignment) {
        this.verticalAlignment = alignment;
    }

    /** Unset, lines wrap only at spaces. */
    public void setWrap(RCGWrapOption wrap) {
        this.wrap = wrap;
    }
}
