/*
 * Fetches two pages through WebApp.get, whose array holds the status first and the body second. It
 * checks the literal and closure results, and that an unclosed literal gives status 500 with its
 * line number.
 */
package coldfusion.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.filter.WebApp;
import org.junit.Test;

/** Array and structure literals and closures as values in any expression of a page. */
public class LiteralsAndClosuresPageTest {

    @Test
    public void literalsAndClosuresAreExpressionsInTagsAndScript() throws Exception {
        String[] r = WebApp.get("/pages/compiler/literals.cfm");
        assertEquals(r[1], "200", r[0]);
        assertTrue(r[1], r[1].contains("2|1|[[1.0,\"One\"]]|34|2|3|8|YES|AB-CD|YES"));
    }

    @Test
    public void anUnclosedLiteralIsAParseErrorWithItsLine() throws Exception {
        String[] r = WebApp.get("/pages/compiler/unclosed.cfm");
        assertEquals("500", r[0]);
        assertTrue(r[1], r[1].contains("line 2"));
    }
}
