// Stand-in for the PDF toolkit API (not available from a registry): the kinds of content stamped onto pages.
package com.adobe.internal.pdftoolkit.services.xobjhandler;

public enum XObjectContentType {
    /** Marked on the page as an /Artifact of subtype /Watermark. */
    Watermark
}
