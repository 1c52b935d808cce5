// Stand-in for the PDF toolkit API (not available from a registry): base of the toolkit's document objects.
package com.adobe.internal.pdftoolkit.core.cos;

public abstract class PDFCore {
}
