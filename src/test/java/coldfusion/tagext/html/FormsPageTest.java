/*
 * Checks the form and Ajax tag pages in two ways: the raw HTML returned by WebApp shows the
 * generated markup, and the DOM dumped by headless Chromium shows the result after the page's
 * scripts ran. Other tests call a component's remote method with several return formats and check
 * how JsServlet handles compression, content types and conditional requests. Tests that use browse
 * need a chromium binary on the path.
 */
package coldfusion.tagext.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

import coldfusion.filter.WebApp;

/** cfform and its inputs, cfgrid and cftree, the Ajax tags and the scripts JsServlet serves. */
public class FormsPageTest {

    /** The page as headless Chromium leaves it after its scripts ran. */
    static String browse(String path) throws Exception {
        // A fresh profile per run keeps cookies and cache from one page out of the next; it is
        // deleted in finally.
        Path profile = Files.createTempDirectory("chromium");
        try {
            // --virtual-time-budget lets scripts and timers run for 3000 ms of virtual time before
            // --dump-dom prints the DOM to stdout. stderr is discarded so only the DOM is read and
            // that pipe cannot fill.
            Process p = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                    "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                    "--user-data-dir=" + profile, "--virtual-time-budget=3000", "--dump-dom",
                    "http://127.0.0.1:" + WebApp.port() + path)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Standard output is read to the end before waiting, so the browser never blocks on a
            // full pipe.
            String dom = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // waitFor returns false if the browser has not exited within 60 seconds, which fails
            // the assertion.
            assertTrue("chromium did not end", p.waitFor(60, TimeUnit.SECONDS));
            return dom;
        } finally {
            Files.walk(profile).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void formInputsRenderAndValidateInTheBrowser() throws Exception {
        String[] r = WebApp.get("/pages/forms/form.cfm");
        assertEquals(r[1], "200", r[0]);
        String html = r[1];
        // Fragments are compared literally, including double spaces and attribute order, so any
        // change to how the tags print attributes breaks them.
        assertTrue(html, html.contains("<title>f</title><meta name='hh' content='1'>")
                && html.contains("_CF_v.check('t1','TEXT','INTEGER',{required:true,message:'need t1'});")
                && html.contains("<input name=\"c1\" id=\"c1\"  type=\"checkbox\" value=\"1\" checked=\"yes\"  />")
                && html.contains("ColdFusion.Calendar.setUpCalendar(\"d1\", \"MM/DD/YYYY\"")
                && html.contains("value=\"01/02/2020\"")
                && html.contains("\"apple,banana,cherry\".split(\",\")")
                && html.contains("<option value=\"2\">two</option></select>")
                && html.contains("<textarea name=\"ta1\"  id=\"ta1\" >hello</textarea>"));
        String dom = browse("/pages/forms/form.cfm");
        // the check function of the form: t1 ("abc") fails integer, then "12" passes
        assertTrue(dom, dom.contains("<div id=\"out\">check=false,true,need t1</div>"));
        // These classes and attributes are added by the scripts, so they appear only in the
        // browser DOM.
        assertTrue(dom, dom.contains("class=\"cf-richtext-area\" contenteditable=\"true\"")
                && dom.contains("class=\"autosuggestinput\" autocomplete=\"off\"")
                && dom.contains("id=\"d1f1_cf_button\" src=\"/CFIDE/scripts/ajax/resources/cf/images/DateChooser.png\" style=\"cursor: pointer;\""));
    }

    @Test
    public void serverSideValidationOfAPostedForm() throws Exception {
        String[] r = WebApp.get("/pages/forms/srv.cfm");
        // The GET response carries each validation rule as a hidden field named after its input;
        // the apostrophe in a3's message is HTML-encoded.
        assertTrue(r[1], r[1].contains("<input type='hidden' name='n2_CFFORMINTEGER' value='n2 must be a number'>")
                && r[1].contains("<input type='hidden' name='q2_CFFORMREQUIRED' value='Error in q2 text.'>")
                && r[1].contains("<input type='hidden' name='m2_CFFORMMAXLENGTH' value='50'>")
                && r[1].contains("<input type='hidden' name='a3_CFFORMREQUIRED' value='it&#39;s bad'>"));
        // The maximum-length and e-mail rules are appended to both posts below.
        String rules = "&m2_CFFORMMAXLENGTH=50&e2_CFFORMEMAIL=e2+needs+an+address";
        // Every field fails: n2 is not an integer, q2 is empty, m2 is 80 characters against a
        // maximum of 50, and e2 has no domain. The hidden values are echoed back as the messages.
        r = WebApp.request("/pages/forms/srv.cfm", "n2=abc&n2_CFFORMINTEGER=n2+must+be+a+number&q2="
                + "&q2_CFFORMREQUIRED=Error+in+q2+text.&m2=" + "x".repeat(80) + "&e2=a@b" + rules);
        assertTrue(r[1], r[1].contains("n2 must be a number") && r[1].contains("Error in q2 text.")
                && r[1].contains("The value of M2 is too long.") && r[1].contains("e2 needs an address"));
        // All values pass, so the changed rule messages never appear, and the form is rendered
        // again with the field list.
        r = WebApp.request("/pages/forms/srv.cfm", "n2=5&n2_CFFORMINTEGER=x&q2=y&q2_CFFORMREQUIRED=z&m2=m&e2=a@b.org" + rules);
        assertTrue(r[1], r[0].equals("200") && r[1].contains("<form name=\"f2\"") && r[1].contains("[N2,Q2,M2,E2]"));
    }

    @Test
    public void gridsAndTreesInEachFormat() throws Exception {
        StringBuilder sb = new StringBuilder();
        StringBuilder expected = new StringBuilder();
        // Each case is a format parameter, a marker expected in the grid output and a marker
        // expected in the tree output. For "object" the markers are the error listing the allowed
        // formats and the tag name.
        String[][] cases = {
            {"applet", "rows=\"%021%01Ann%022%01Bob\"", "kid%01Kid%01FOLDER"},
            {"flash", "<mx:DataGridColumn dataField=\"name\" editable=\"true\" headerText=\"Name\"", "<mx:Tree dataProvider=\"{cfcache.t1}\""},
            {"xml", "<td>1</td><td>Ann</td>", "<li>Root<ul>\n<li>Kid</li>"},
            {"html&tfmt=object", "[['1','Ann',1],['2','Bob',2]]", "[t1:1:Root]"},
            {"html&tfmt=xml", "[['x',1],['y',2]]", "&lt;cf:tree"},
            {"object", "must be one of the values: HTML, APPLET, FLASH, XML", "CFGRID"},
        };
        // The actual and expected strings are built side by side, so a failure shows which format
        // lacked which marker.
        for (String[] c : cases) {
            String body = WebApp.get("/pages/forms/grid.cfm?fmt=" + c[0])[1];
            sb.append(c[0]).append(body.contains(c[1])).append(body.contains(c[2])).append('|');
            expected.append(c[0]).append("truetrue|");
        }
        assertEquals(expected.toString(), sb.toString());
        // In the HTML format the rows and tree labels are built by scripts, so they are checked in
        // the browser DOM.
        String dom = browse("/pages/forms/grid.cfm?fmt=html");
        assertTrue(dom, dom.contains("<td class=\"x-grid-col x-grid-col-1\">Bob</td>")
                && dom.contains("<td class=\"x-grid-col x-grid-col-0\">y</td>")
                && dom.contains("<span class=\"cftree-label\">Kid</span>"));
    }

    @Test
    public void layoutAndAjaxTagsRunInTheBrowser() throws Exception {
        String dom = browse("/pages/forms/layout.cfm");
        // The out div is filled by the page's script with the proxy call result and the row count.
        assertTrue(dom, dom.contains("<div id=\"out\">proxy=42 rows=2</div>"));
        assertTrue(dom, dom.contains("<div id=\"lay\" class=\" cf-tablayout\"><ul class=\"cf-tabstrip\"><li class=\"cf-tab-selected\"><a href=\"javascript:void(0)\">One</a></li><li><a href=\"javascript:void(0)\">Two</a></li></ul>")
                && dom.contains("<div id=\"a2\" class=\"ytab\" style=\"overflow: auto; display: none;\">")
                && dom.contains("cf-layout-region-north") && dom.contains("cf-layout-region-center")
                && dom.contains("<div id=\"d1\">inside div</div>")
                && dom.contains("cf-menubar-rendered") && dom.contains("yuimenubaritem cf-hassubmenu")
                && dom.contains("<div id=\"p1_title\" class=\"ypod-hd\">")
                && dom.contains("class=\"yuiextdlg cf-window\" style=\"display: block;")
                && dom.contains("<div id=\"pb\" class=\" x-progress-wrap\">"));
    }

    @Test
    public void boundContainersGridAndTreeLoadFromUrls() throws Exception {
        String dom = browse("/pages/forms/bind.cfm");
        // cfdiv binds to a URL and to a form field; the bound grid has no rows of its own and
        // asks gdata.cfm for its first page of two rows; pod, window and tab load their source
        assertTrue(dom, dom.contains("part-7<span") && dom.contains("part-hello<span")
                && dom.contains("<td class=\"x-grid-col x-grid-col-1\">n2</td>")
                && !dom.contains(">n3<") && dom.contains("<span class=\"cfgrid-pageinfo\"> 1 / 2 </span>")
                && dom.contains("<span class=\"cftree-label\">Alpha</span>")
                && dom.contains("<option value=\"2\">Two</option></select>")
                && dom.contains("part-pod<span") && dom.contains("part-win<span") && dom.contains("part-tab<span"));
    }

    @Test
    public void javascriptBindReadsANamedFieldArgumentAndWatchesIt() throws Exception {
        String dom = browse("/pages/forms/jsbind.cfm");
        // the field is changed to "bye" after the page has loaded
        assertTrue(dom, dom.contains("<div id=\"jd\">js-bye</div>"));
    }

    /** A component's remote method called over HTTP, as the proxies and cfc: binds call it; its parameters in any case. */
    @Test
    public void remoteMethodsOverHttp() throws Exception {
        // The lowercase method name and mixed-case parameter names test that remote parameters
        // match in any case.
        String base = "/pages/forms/Remote.cfc?method=twice&";
        // Four calls: a percent-encoded argumentCollection with JSON return, a plain return with
        // n=5, the default return with n=6, and a method that is not remote, of which only the
        // status is kept.
        String r = WebApp.get(base + "returnFormat=json&argumentCollection=%7B%22n%22%3A4%7D")[1]
                + "|" + WebApp.get("/pages/forms/Remote.cfc?METHOD=twice&returnformat=plain&n=5")[1].trim()
                + "|" + WebApp.get(base + "n=6")[1].trim()
                + "|" + WebApp.get("/pages/forms/Remote.cfc?method=hidden&returnFormat=plain")[0];
        // The JSON number prints as 8.0, plain as 10, and the default format is a WDDX packet
        // holding 12; the last call must give 500.
        assertTrue(r, r.startsWith("8.0|10|<wddxPacket") && r.contains("<number>12</number>") && r.endsWith("|500"));
    }

    @Test
    public void jsServletServesTheScripts() throws Exception {
        String css = "/CFIDE/scripts/ajax/resources/cf/cf.css";
        // Passing 0 to setIfModifiedSince sends no If-Modified-Since header, so this is an
        // ordinary unconditional request.
        HttpURLConnection c = open(css, null, 0);
        String plain = read(c.getInputStream());
        assertEquals("text/css", c.getContentType());
        assertEquals(null, c.getHeaderField("Content-Encoding"));
        c = open(css, "gzip", 0);
        assertEquals("gzip", c.getHeaderField("Content-Encoding"));
        // The gzip body must decompress to exactly the uncompressed one.
        assertEquals(plain, read(new GZIPInputStream(c.getInputStream())));
        c = open("/CFIDE/scripts/cfform.js", null, 0);
        assertTrue(c.getContentType(), c.getContentType().startsWith("application/javascript"));
        // A date one minute in the future is later than any modification time, so the servlet
        // answers 304.
        assertEquals(304, open("/CFIDE/scripts/cfform.js", null, System.currentTimeMillis() + 60000).getResponseCode());
        assertEquals(404, open("/CFIDE/scripts/none.js", null, 0).getResponseCode());
    }

    /**
     * Only configures the connection; the request goes out when the caller first asks for a
     * header, status or stream.
     */
    static HttpURLConnection open(String path, String encoding, long ifModifiedSince) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WebApp.port() + path).openConnection();
        if (encoding != null) {
            c.setRequestProperty("Accept-Encoding", encoding);
        }
        c.setIfModifiedSince(ifModifiedSince);
        return c;
    }

    /**
     * Copies the whole stream and decodes it as UTF-8, so both the plain and the decompressed
     * bodies compare as text.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
