/*
 * Drives the report, full-text search and chart pages of the running web application. The report
 * test reads files that the page wrote into a directory whose path it prints first. The chart test
 * pulls the image path out of the HTML, fetches the PNG over HTTP from the same server and counts
 * pixels of two colours.
 */
package coldfusion.runtime.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.filter.WebApp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

/** cfreport, cfcollection/cfindex/cfsearch and cfchart, from pages. */
public class ReportsPageTest {

    /**
     * Unlike the function tests, the name includes its extension, and whitespace is collapsed so
     * multi-line output compares as one line.
     */
    static String page(String name) throws Exception {
        String[] r = WebApp.get("/pages/reports/" + name);
        assertEquals(r[1], "200", r[0]);
        return r[1].replaceAll("\\s+", " ").trim();
    }

    static String read(File dir, String name) throws Exception {
        // ISO-8859-1 maps each byte to exactly one char, so binary outputs such as the flashpaper
        // file can be read and matched without decoding errors.
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "ISO-8859-1");
    }

    @Test
    public void reportFromACfrInEachFormat() throws Exception {
        // Field 0 is the output directory, fields 1 to 3 are YES flags, and field 4 is the
        // overwrite error message.
        String[] out = page("report.cfm").split("\\|");
        File dir = new File(out[0]);
        try (PDDocument pdf = PDDocument.load(new File(dir, "r.pdf"))) {
            assertEquals("People Ann is 30 Bob is 12 Total 42", new PDFTextStripper().getText(pdf).replaceAll("\\s+", " ").trim());
        }
        for (String f : new String[] {"html", "rtf", "excel"}) {
            String text = read(dir, "r." + f);
            assertTrue(f + ": " + text, text.contains("Ann is 30") && text.contains("Total 42"));
        }
        assertEquals("People\nAnn is 30\nBob is 12\nTotal 42\n", read(dir, "r.csv"));
        // The (?s) flag lets the dot match line breaks in the binary remainder; only the
        // three-byte header, F or C followed by WS, is checked.
        assertTrue(read(dir, "r.flashpaper").matches("(?s)[FC]WS.*"));
        // xml into a variable with a style sheet; a file is not overwritten without overwrite
        assertEquals("YES|YES|YES", out[1] + "|" + out[2] + "|" + out[3]);
        assertTrue(out[4], out[4].startsWith("Report file over write"));
    }

    @Test
    public void reportStreamedToTheClient() throws Exception {
        String[] r = WebApp.get("/pages/reports/stream.cfm");
        assertEquals("Streamed\nCy is 5\nTotal 5\n", r[1]);
    }

    @Test
    public void oldReportFormRedirectsToItsExport() throws Exception {
        // the page is sent to the report engine's HTML export, under /cfr of the web root
        String out = page("crystal.cfm");
        // The page leaves a cfr directory in the test web root; its files are removed first
        // because File.delete cannot remove a directory that is not empty.
        for (File f : new File("src/test/webapp/cfr").listFiles()) {
            f.delete();
        }
        new File("src/test/webapp/cfr").delete();
        assertTrue(out, out.contains("<h1>Sales</h1>") && out.contains("{Orders.Total} &gt; 10")
                && out.contains("<dd>shop</dd>") && out.contains("<dd>ann</dd>"));
    }

    @Test
    public void collectionIndexAndSearch() throws Exception {
        assertEquals("2|1,2|2|Apples,Plums,Pears,notes.txt|1|Apples|YES|3|YES|250000|NO|NO", page("search.cfm"));
    }

    @Test
    public void chartImageServedByTheFileServlet() throws Exception {
        String html = page("chart.cfm");
        // The captured group is the server-relative PNG path, reused below to fetch the image; the
        // page must also emit an image map.
        Matcher m = Pattern.compile("src=\"(/CFFileServlet/_cf_chart/\\d+\\.png)\"").matcher(html);
        assertTrue(html, m.find() && html.contains("<map"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WebApp.port() + m.group(1)).openConnection();
        assertEquals(200, c.getResponseCode());
        BufferedImage img = ImageIO.read(c.getInputStream());
        assertEquals("400x300", img.getWidth() + "x" + img.getHeight());
        int first = 0;
        int second = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                // The mask drops the alpha byte so only the RGB value is compared with the two
                // series colours.
                int rgb = img.getRGB(x, y) & 0xffffff;
                first += rgb == 0x1f77b4 ? 1 : 0;
                second += rgb == 0xff7f0e ? 1 : 0;
            }
        }
        // Each colour must cover more than 1000 of the 400x300 pixels, so both series were drawn.
        assertTrue(first + " " + second, first > 1000 && second > 1000);
        // A chart path the page did not produce is expected to answer 404, not an image.
        assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:" + WebApp.port() + "/CFFileServlet/_cf_chart/1.png").openConnection()).getResponseCode());
    }
}
