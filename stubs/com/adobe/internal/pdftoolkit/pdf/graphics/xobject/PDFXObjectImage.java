// Stand-in for the PDF toolkit API (not available from a registry): an image XObject.
package com.adobe.internal.pdftoolkit.pdf.graphics.xobject;

import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public final class PDFXObjectImage {

    private final PDImageXObject image;

    public PDFXObjectImage(PDImageXObject image) {
        this.image = image;
    }

    public PDImageXObject getPDImage() {
        return image;
    }
}
