package coldfusion.document.spi;

import coldfusion.document.DocumentSection;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.FontMapper;

/**
 * Where laid-out content goes. A section is started on a document, its blocks are added (with page
 * breaks between them where the content asks), then it is ended; close finishes the output.
 */
public interface DocumentWriter
{
    /**
     * Starts a section on a fresh page of document, with the section's page size and margins. With
     * decorate, each page of the section gets its header, footer, background and watermark.
     */
    void startSection(Document document, DocumentSection section, boolean decorate) throws DocumentException;

    void add(Element element) throws DocumentException;

    /** Ends the current page; the next block starts on a new one. */
    void newPage() throws DocumentException;

    /** The number of the page being written, counted from 1 over the whole output. */
    int getPageNumber();

    /** The page the current section started on. */
    int getSectionStartPage();

    /** How the fonts of the content become fonts of the output; null for the plain mapping. */
    FontMapper getFontMapper();

    void endSection() throws DocumentException;

    /** Finishes the output. */
    void close() throws DocumentException;
}
