// Stand-in for the PDF toolkit API (not available from a registry): how rich text lines wrap.
package com.adobe.internal.pdftoolkit.services.rcg;

public enum RCGWrapOption {
    /** Wrap at spaces, and inside a word only when the word alone is wider than the box. */
    Emergency
}
