package coldfusion.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The web application, as `mvn jetty:run` starts it, serves CFML pages. */
public class CfmServletTest {

    static String[] get(String path) throws Exception {
        return WebApp.get(path);
    }

    @Test
    public void servesAPageWithTagsExpressionsAndScript() throws Exception {
        String[] r = get("/pages/start.cfm");
        assertEquals(r[1], "200", r[0]);
        // Collapses every whitespace run to one space, so the checks below hold however the page
        // breaks its lines.
        String text = r[1].replaceAll("\\s+", " ");
        assertTrue(text, text.contains("Hello 6"));
        assertTrue(text, text.contains("big") && !text.contains("small"));
        assertTrue(text, text.contains("123"));
        assertTrue(text, text.contains("[12]"));
    }

    @Test
    public void syntaxErrorGivesTheErrorPage() throws Exception {
        String[] r = get("/pages/broken.cfm");
        assertEquals("500", r[0]);
        assertTrue(r[1], r[1].contains("line 1"));
    }
}
