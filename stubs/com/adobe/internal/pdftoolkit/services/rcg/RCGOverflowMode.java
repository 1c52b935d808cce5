// Stand-in for the PDF toolkit API (not available from a registry): what happens to rich text that does not fit its box.
package com.adobe.internal.pdftoolkit.services.rcg;

public enum RCGOverflowMode {
    /** The text is made smaller until it fits. */
    ShrinkToFit
}
