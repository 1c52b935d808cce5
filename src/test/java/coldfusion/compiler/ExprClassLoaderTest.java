/*
 * Runs the expression prompt's main method on six expressions while standard output and error go
 * to one UTF-8 buffer, then checks each printed result and that the incomplete "1 +" is reported
 * as a ParseException.
 */
package coldfusion.compiler;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The expression prompt evaluates what is typed at it, and reports a malformed expression. */
public class ExprClassLoaderTest {

    @Test
    public void evaluatesExpressionsAndReportsParseErrors() throws Throwable {
        PrintStream old = System.out, oldErr = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        // Error output goes to the same buffer, so the parse error report is captured with the
        // results.
        System.setErr(System.out);
        try {
            ExprClassLoader.main(new String[] {"1 + 2 * 3", "\"a\" & \"b\"", "3 GT 2", "Len(\"abc\")", "ListLen(\"a,b\")", "1 +"});
        } finally {
            // Restoring the streams in finally keeps later tests printing to the console, even
            // when main throws.
            System.setOut(old);
            System.setErr(oldErr);
        }
        String out = buf.toString("UTF-8");
        assertTrue(out, out.contains("1 + 2 * 3 => 7"));
        assertTrue(out, out.contains("=> ab"));
        assertTrue(out, out.contains("3 GT 2 => true"));
        assertTrue(out, out.contains("Len(\"abc\") => 3"));
        assertTrue(out, out.contains("ListLen(\"a,b\") => 2"));
        assertTrue(out, out.contains("ParseException"));
    }
}
