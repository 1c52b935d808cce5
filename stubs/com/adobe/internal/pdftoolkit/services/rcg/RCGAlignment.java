// Stand-in for the PDF toolkit API (not available from a registry): vertical placement of laid-out rich text in its box.
package com.adobe.internal.pdftoolkit.services.rcg;

public enum RCGAlignment {
    Middle
}
