// Stand-in for the PDF toolkit API (not available from a registry): the security a document is saved with.
package com.adobe.internal.pdftoolkit.core.securityframework;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

public interface SecurityLock {

    /** Sets this security on the PDFBox document about to be saved. */
    void lock(PDDocument document) throws IOException;
}
