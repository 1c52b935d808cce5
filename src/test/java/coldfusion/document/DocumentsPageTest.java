/*
 * Fetches document pages through WebApp.get, requires status 200, and folds white space so each
 * page's results read as one pipe-separated line. Where a page writes a file, its path comes back
 * in that line. The file is then opened directly: PDFs through PDFBox text extraction, the
 * presentation's movie as raw bytes, and the print queue's spool directory by counting its
 * entries.
 */
package coldfusion.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import coldfusion.filter.WebApp;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

/** cfdocument, cfpdf, cfpdfform, cfprint, cfpresentation and the PDF generation server, from pages. */
public class DocumentsPageTest {

    /** The page's output with white space folded; the status must be 200. */
    static String page(String name) throws Exception {
        String[] r = WebApp.get("/pages/docs/" + name);
        assertEquals(r[1], "200", r[0]);
        // Turns any run of white space into one space and drops spaces around pipes, so "YES | 4"
        // becomes "YES|4".
        return r[1].replaceAll("\\s+", " ").replaceAll(" ?\\| ?", "|").trim();
    }

    static String text(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            // Gives the page count, a colon, and the text with white space folded, such as "2:Head
            // First section ...".
            return doc.getNumberOfPages() + ":" + new PDFTextStripper().getText(doc).replaceAll("\\s+", " ");
        }
    }

    @Test
    public void documentWithItemsSectionsAndServiceFonts() throws Exception {
        String[] r = page("document.cfm").split("\\|");
        assertEquals("YES", r[0]);
        File pdf = new File(r[1]);
        String text = text(pdf);
        assertTrue(text, text.startsWith("2:") && text.contains("Head") && text.contains("First section")
                && text.contains("Page 2 of 2"));
        // ISO-8859-1 maps each byte to one character, so the embedded font's name can be searched
        // in the binary PDF.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").contains("DejaVuSans"));
    }

    @Test
    public void pdfActions() throws Exception {
        String out = page("pdf.cfm");
        assertTrue(out, out.startsWith("YES|4|locked|Report,Ann,Password Security|s_page_2.jpg|1.5|"));
        // The seventh field of the page's output is the directory holding the watermarked and
        // unwatermarked PDFs.
        String dir = out.split("\\|")[6];
        assertTrue(text(new File(dir, "w.pdf")).contains("DRAFT"));
        String removed = text(new File(dir, "rw.pdf"));
        assertTrue(removed, removed.startsWith("2:") && !removed.contains("DRAFT"));
    }

    @Test
    public void pdfFormPopulateAndRead() throws Exception {
        assertEquals("Ann Lee|Oslo|42", page("pdfform.cfm"));
    }

    @Test
    public void printsToTheCupsPdfQueue() throws Exception {
        File spool = new File(System.getProperty("user.home"), "PDF");
        String[] before = spool.list();
        assertEquals("PDF|YES|1-9999", page("print.cfm"));
        // list() gives null while the spool directory does not exist, which counts as zero files.
        int n = before == null ? 0 : before.length;
        // Polls up to 40 times 500 ms, 20 seconds, for one more spooled file.
        for (int i = 0; i < 40 && (spool.list() == null || spool.list().length == n); i++) {
            Thread.sleep(500);
        }
        assertEquals(n + 1, spool.list().length);
    }

    @Test
    public void presentationWithPresenterAndSlides() throws Exception {
        String out = page("presentation.cfm");
        assertTrue(out, out.startsWith("Demo|Ann|2|Welcome First slide|YES|"));
        byte[] swf = Files.readAllBytes(new File(out.split("\\|")[5], "data/slide1.swf").toPath());
        String movie = new String(swf, "UTF-8");
        assertTrue(movie, movie.startsWith("FWS") && movie.contains("Welcome\rFirst slide"));
        // In the SWF header, bytes 4 to 7 hold the file length little-endian, and the two low
        // bytes are compared with the real length.
        assertEquals(swf.length, (swf[4] & 0xff) | (swf[5] & 0xff) << 8);
        assertFalse(movie.contains("Bye"));
    }

    @Test
    public void flashPaperDocumentIsAMovieOfItsText() throws Exception {
        String[] r = WebApp.get("/pages/docs/flashpaper.cfm");
        // (?s) lets the dots cross line breaks, and the pages' text is separated by carriage
        // returns.
        assertTrue(r[1], r[0].equals("200") && r[1].matches("(?s)FWS.*Page one\r+Page two\r+Page three YES.*"));
    }

    @Test
    public void pdfGenerationServerServesFiles() throws Exception {
        assertEquals("YES|localhost|200|application/pdf|YES|YES|NO|NO|2", page("pdfg.cfm"));
    }
}
