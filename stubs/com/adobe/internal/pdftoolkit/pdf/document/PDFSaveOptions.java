// Stand-in for the PDF toolkit API (not available from a registry): base of the save options.
package com.adobe.internal.pdftoolkit.pdf.document;

public abstract class PDFSaveOptions {
}
