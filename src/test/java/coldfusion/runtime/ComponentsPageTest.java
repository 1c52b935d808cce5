/*
 * Runs CFML pages about components, functions, closures, scopes and application events on the
 * shared server and compares their text with expected strings. The comparisons are mostly regular
 * expressions, whose [^|]* parts allow any wording around the key words of error messages. Two
 * tests make a pair of requests and carry state between them. One carries it through CFID and
 * CFTOKEN in the query string, the other through Set-Cookie values replayed by hand.
 */
package coldfusion.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.filter.WebApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Components, functions and closures, application events and scopes, run from pages. */
public class ComponentsPageTest {

    /** The page's text, with the line breaks (and the indentation around them) taken out. */
    private static String text(String[] r) {
        // Example: "a|\n  b" becomes "a|b"; spaces inside a line stay.
        return r[1].replaceAll("\\s*\\n\\s*", "");
    }

    @Test
    public void componentsExtendImplementAndDescribeThemselves() throws Exception {
        String t = text(WebApp.get("/pages/components/components.cfm"));
        assertTrue(t, t.matches("9\\|square/base/hidden\\|missing:nosuch:7\\|YES\\|YES"
                + "\\|private:[^|]*secret[^|]*\\|iface:[^|]*BadShape[^|]*area[^|]*\\|type:[^|]*grow[^|]*numeric"
                + "\\|Square\\|Base\\|IShape\\|numeric\\|9\\|16\\|\\{\"SIDE\":3\\.0\\}\\|\\{\"Value\":0\\}"));
    }

    @Test
    public void functionsCheckTheirTypesAndClosuresKeepTheirScopes() throws Exception {
        String t = text(WebApp.get("/pages/components/functions.cfm"));
        assertTrue(t, t.matches("8\\|10\\|12\\|12\\|7\\|AB-CD\\|ba-dc"
                + "\\|type:[^|]*twice[^|]*numeric\\|return:[^|]*bad[^|]*numeric\\|required:[^|]*twice[^|]*"));
    }

    @Test
    public void aCopyOfTheServerScopeKeepsItsOwnValues() throws Exception {
        assertEquals("12", WebApp.get("/pages/components/scopecopy.cfm")[1].trim());
    }

    @Test
    public void applicationCfcRunsItsEvents() throws Exception {
        // The three pages' texts are joined with # so that one pattern checks the normal run, the
        // error handler and the missing-template handler together.
        String t = text(WebApp.get("/pages/components/appcfc/index.cfm"))
                + "#" + text(WebApp.get("/pages/components/appcfc/fail.cfm"))
                + "#" + text(WebApp.get("/pages/components/appcfc/nothere.cfm"));
        assertTrue(t, t.matches("start,request\\|1\\|1\\|end#error:onRequest:[^#]*Divide by zero#missing:nothere.cfm"));
    }

    @Test
    public void applicationCfmAndTheScopesLastAcrossRequests() throws Exception {
        String first = text(WebApp.request("/pages/components/appcfm/index.cfm?q=7", "f=fig"));
        // The first response prints the session tokens in brackets. The second request sends them
        // back to continue the same session, which is why its counters read 2.
        Matcher token = Pattern.compile("\\[(CFID=\\d+&CFTOKEN=\\d+)\\]").matcher(first);
        assertTrue(first, token.find());
        String second = text(WebApp.request("/pages/components/appcfm/index.cfm?q=8&" + token.group(1), "f=fig"));
        // Bracketed parts are removed before comparing, since the token values change from run to
        // run.
        assertEquals(first + "#" + second, "app|1|1|plum|POST|7|fig|end#app|2|2|plum|POST|8|fig|end",
                (first + "#" + second).replaceAll("\\|\\[[^]]*\\]", ""));
    }

    @Test
    public void clientVariablesKeptInCookies() throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:" + WebApp.port() + "/pages/components/appcookie/index.cfm").openConnection();
        assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("visits=1"));
        StringBuilder cookies = new StringBuilder();
        // Keeps only the name=value part of each Set-Cookie header, dropping the attributes after
        // the first semicolon, and joins them into one Cookie header.
        for (String h : c.getHeaderFields().getOrDefault("Set-Cookie", java.util.Collections.emptyList())) {
            cookies.append(h.split(";")[0]).append("; ");
        }
        java.net.HttpURLConnection again = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:" + WebApp.port() + "/pages/components/appcookie/index.cfm").openConnection();
        again.setRequestProperty("Cookie", cookies.toString());
        String second = new String(again.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(cookies + second, second.contains("visits=2"));
    }

    @Test
    public void cferrorTemplatesByExceptionType() throws Exception {
        String r = WebApp.get("/pages/components/errors/index.cfm?kind=expr")[1].trim() + "#"
                + WebApp.get("/pages/components/errors/index.cfm?kind=other")[1].trim();
        assertEquals("expression handled:index.cfm:Expression#request handled:custom boom", r);
    }
}
