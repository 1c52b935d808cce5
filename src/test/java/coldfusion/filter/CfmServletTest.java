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
        String[] r = get("/jobs/start.cfm");
        assertEquals(r[1], "200", r[0]);
        String text = r[1].replaceAll("\\s+", " ");
        assertTrue(text, text.contains("Hello 6"));
        assertTrue(text, text.contains("big") && !text.contains("small"));
        assertTrue(text, text.contains("123"));
        assertTrue(text, text.contains("[12]"));
    }

    @Test
    public void callsAComponentMethodAndBuiltIns() throws Exception {
        String[] r = get("/jobs/component.cfm");
        assertEquals(r[1], "200", r[0]);
        assertTrue(r[1], r[1].contains("Hi Ann|3|3"));
    }

    @Test
    public void runsTheApplicationRequestStartEvent() throws Exception {
        String[] r = get("/jobs/app/index.cfm");
        assertEquals(r[1], "200", r[0]);
        assertTrue(r[1], r[1].contains("started=yes"));
    }

    @Test
    public void loopsOverAQueryInCfoutput() throws Exception {
        String[] r = get("/jobs/query.cfm");
        assertTrue(r[1], r[1].contains("[Ann][Bob]|2"));
        r = get("/jobs/qloop.cfm");
        assertTrue(r[1], r[1].contains("(Ann)(Bob)"));
    }

    @Test
    public void lockThreadWddxAndLocaleTags() throws Exception {
        String[] r = get("/jobs/tags.cfm");
        assertTrue(r[1], r[1].contains("1|42|2|2|1,234.50|10"));
    }

    @Test
    public void customTagXmlFileImageDirectoryAndAbort() throws Exception {
        String[] r = get("/jobs/more/files.cfm");
        assertTrue(r[1], r[1].contains("[hello Z]"));
        assertTrue(r[1], r[1].contains("hi|abc|20|YES|1"));
        assertTrue(r[1], !r[1].contains("after"));
    }

    @Test
    public void encryptCacheXmlLoginZipAndForm() throws Exception {
        String[] r = get("/jobs/more/services.cfm");
        assertTrue(r[1], r[1].contains("secret|v1|1|YES|YES"));
        assertTrue(r[1], r[1].contains("required:true"));
    }

    @Test
    public void cfinvokeCfobjectAndJavaObjects() throws Exception {
        String[] r = get("/jobs/invoke.cfm");
        assertTrue(r[1], r[1].replaceAll("\\s+", "").contains("HiCy|HiDi|abc"));
    }

    @Test
    public void syntaxErrorGivesTheErrorPage() throws Exception {
        String[] r = get("/jobs/broken.cfm");
        assertEquals("500", r[0]);
        assertTrue(r[1], r[1].contains("line 1"));
    }
}
