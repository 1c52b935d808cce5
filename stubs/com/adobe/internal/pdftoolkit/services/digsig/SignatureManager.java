// Stand-in for the PDF toolkit API (not available from a registry): tells whether a document carries signatures or usage rights, which a full save would break.
package com.adobe.internal.pdftoolkit.services.digsig;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.IOException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;

public final class SignatureManager {

    private final PDDocument doc;

    private SignatureManager(PDDocument doc) {
        this.doc = doc;
    }

    public static SignatureManager newInstance(PDFDocument doc) throws PDFInvalidDocumentException, PDFSecurityException {
        return new SignatureManager(doc.getPDDocument());
    }

    /** Whether the catalog's permissions dictionary grants usage rights (UR or UR3). */
    public boolean hasUsageRights() {
        COSDictionary perms = doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PERMS);
        return perms != null && (perms.containsKey(COSName.getPDFName("UR")) || perms.containsKey(COSName.getPDFName("UR3")));
    }

    public boolean hasSignedSignatureFields() throws PDFIOException {
        try {
            return !doc.getSignatureDictionaries().isEmpty();
        } catch (IOException e) {
            throw new PDFIOException("The signatures could not be read: " + e.getMessage(), e);
        }
    }
}
