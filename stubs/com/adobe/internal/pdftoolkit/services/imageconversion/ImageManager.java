// Stand-in for the PDF toolkit API (not available from a registry): turns Java images into PDF images and draws them on pages.
package com.adobe.internal.pdftoolkit.services.imageconversion;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.types.ASMatrix;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFExtGState;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectImage;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.util.Matrix;

public final class ImageManager {

    private ImageManager() {
    }

    /** The image, losslessly compressed, as an image of the document. */
    public static PDFXObjectImage getPDFImage(BufferedImage image, PDFDocument doc)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        try {
            return new PDFXObjectImage(LosslessFactory.createFromImage(doc.getPDDocument(), image));
        } catch (IOException e) {
            throw new PDFIOException("The image could not be converted: " + e.getMessage(), e);
        }
    }

    /** Draws the image (a unit square) on the page through the matrix, with the graphics state. */
    public static void insertImageInPDF(PDFXObjectImage image, PDFPage page, PDFExtGState state, ASMatrix matrix)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        double[] m = matrix.getValues();
        try {
            PDPageContentStream cs = new PDPageContentStream(page.getDocument().getPDDocument(), page.getPDPage(),
                    PDPageContentStream.AppendMode.APPEND, true, true);
            try {
                cs.saveGraphicsState();
                cs.setGraphicsStateParameters(state.getPDExtGState());
                cs.drawImage(image.getPDImage(), new Matrix((float) m[0], (float) m[1], (float) m[2], (float) m[3], (float) m[4], (float) m[5]));
                cs.restoreGraphicsState();
            } finally {
                cs.close();
            }
        } catch (IOException e) {
            throw new PDFIOException("The image could not be drawn: " + e.getMessage(), e);
        }
    }
}
