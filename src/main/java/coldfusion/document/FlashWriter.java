package coldfusion.document;

import coldfusion.document.spi.DocumentWriter;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.FontMapper;

import java.io.OutputStream;
import java.util.Iterator;

/**
 * The writer of the Flash formats (presentation slides). Flash output cannot be produced here: the
 * writer takes the laid-out content and keeps its text (the slide's search text), and closing it,
 * where the Flash movie would be written, raises DocumentFormatNotSupportedException.
 */
public class FlashWriter implements DocumentWriter {

    private final OutputStream out;
    private final String format;
    private final StringBuffer text = new StringBuffer();
    private int pageNumber;
    private int sectionStartPage = 1;

    public FlashWriter(OutputStream out, String format) {
        this.out = out;
        this.format = format;
    }

    public void startSection(Document document, DocumentSection section, boolean decorate) {
        pageNumber++;
        sectionStartPage = pageNumber;
    }

    public void add(Element element) {
        for (Iterator it = element.getChunks().iterator(); it.hasNext();) {
            String s = ((Chunk) it.next()).getContent();
            if (s != null && s.trim().length() > 0) {
                if (text.length() > 0 && !Character.isWhitespace(text.charAt(text.length() - 1))) {
                    text.append(' ');
                }
                text.append(s.trim());
            }
        }
        text.append('\n');
    }

    public void newPage() {
        pageNumber++;
    }

    public int getPageNumber() {
        return Math.max(pageNumber, 1);
    }

    public int getSectionStartPage() {
        return sectionStartPage;
    }

    public FontMapper getFontMapper() {
        return null;
    }

    public void endSection() {
        text.append('\n');
    }

    /** The text of the content written so far. */
    public String getTextContent() {
        return text.toString().trim();
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() throws DocumentException {
        throw new DocumentFormatNotSupportedException(format);
    }
}
