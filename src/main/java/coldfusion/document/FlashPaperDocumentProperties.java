package coldfusion.document;

import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentWriter;

import java.io.OutputStream;

/**
 * Page setup of cfdocument format="flashpaper": the page is set up like that of a PDF, and
 * FlashWriter writes the movie from the document's text.
 */
public class FlashPaperDocumentProperties extends DocumentProperties {

    public static final String FORMAT = "flashpaper";

    private final OutputStream out;
    private FlashWriter writer;

    public FlashPaperDocumentProperties(DocumentPageLayout pageLayout, OutputStream out) {
        super(pageLayout);
        this.out = out;
    }

    public String getFormat() {
        return FORMAT;
    }

    public synchronized DocumentWriter getWriter() {
        if (writer == null) {
            writer = new FlashWriter(out, FORMAT);
        }
        return writer;
    }
}
