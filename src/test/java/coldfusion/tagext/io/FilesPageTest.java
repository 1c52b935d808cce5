/*
 * Drives pages under /pages/files through WebApp and compares their output with fixed
 * pipe-separated strings, one test per feature area. The page helper fails on any non-200 response
 * before returning the body, so each comparison only sees pages that ran. The open and body
 * helpers make raw loopback requests, for the multipart upload and for the image URLs the image
 * page emits. The cache test loops over four engines whose expected strings differ only in the
 * engine label, then runs a custom engine whose files it deletes in a finally block.
 */
package coldfusion.tagext.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.filter.WebApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** cfdirectory, cffile, the file functions, cfzip, cffeed, cfimage, the Image functions and the caches, from pages. */
public class FilesPageTest {

    /** The page's output with white space folded; the status must be 200. */
    static String page(String path) throws Exception {
        // r[0] holds the status and r[1] the body; the status is checked first, with the body as
        // the failure message.
        String[] r = WebApp.get("/pages/files/" + path);
        assertEquals(r[1], "200", r[0]);
        // Every run of white space becomes one space and the ends are trimmed, so line breaks and
        // indentation in the page don't matter: "a\n  b " returns "a b".
        return r[1].replaceAll("\\s+", " ").trim();
    }

    static HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + WebApp.port() + path).openConnection();
    }

    static byte[] body(HttpURLConnection c) throws Exception {
        // The stream is closed by try-with-resources once the whole body is read; getInputStream
        // throws for an error status, which fails the test.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void directoryAndFileTags() throws Exception {
        assertEquals("one,two,|8|sub,c.log,b.txt|b.txt|Name|2|b.txt,sub2|YES |E1E2E3E4E58|NO", page("dir.cfm"));

        HttpURLConnection c = open("/pages/files/upload.cfm");
        // setDoOutput makes the connection send a request body, which turns the request into a
        // POST.
        c.setDoOutput(true);
        // The boundary XyZ must match the delimiters written below, and the final delimiter is
        // --XyZ--.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"up.txt\"\r\n"
                    + "Content-Type: text/plain\r\n\r\nupload body\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The final 11 is the byte length of the uploaded text "upload body" (6 + 1 + 4).
        assertEquals("up.txt|YES|upload body|11", new String(body(c), StandardCharsets.UTF_8).trim());
    }

    @Test
    public void fileFunctionsThroughFileObjects() throws Exception {
        assertEquals("l1,l2,l3|pages_files_fn.txt.copy2|9|file|2020|NO|l1|9|closed|closed", page("fn.cfm"));
    }

    @Test
    public void zipWithParamsListReadDeleteAndUnzip() throws Exception {
        assertEquals("p/x.txt,m/n.txt,q/y.cfm|made here|xx|2|y.cfm", page("zip.cfm"));
    }

    @Test
    public void feedsReadOverLoopbackAndCreated() throws Exception {
        assertEquals("Files news|2|First,Second|http://example.org/1|2020|http://example.org/2.mp3|Atom files|Only|Body"
                + "|Mine|Made|2021|YES|Application", page("feed.cfm"));
    }

    @Test
    public void imageTagActionsAndTheFileServlet() throws Exception {
        String out = page("image.cfm");
        // Only the prefix is fixed, because the rest contains generated file-servlet URLs that
        // differ on each run.
        assertTrue(out, out.startsWith("40x20|20|26x16|20x40|YES|26|Application|"));
        // Each src attribute that points at /CFFileServlet/ is fetched in turn and must return a
        // PNG.
        Matcher m = Pattern.compile("src=\"(/CFFileServlet/[^\"]+)\"").matcher(out);
        int images = 0;
        while (m.find()) {
            HttpURLConnection c = open(m.group(1));
            byte[] png = body(c);
            assertEquals("image/png", c.getContentType());
            // Bytes 1 to 3 of a PNG signature spell "PNG", while byte 0 is not ASCII.
            assertEquals("PNG", new String(png, 1, 3, StandardCharsets.ISO_8859_1));
            images++;
        }
        // Exactly two file-servlet images must be found, with the page text as the failure
        // message.
        assertEquals(out, 2, images);
        assertTrue(out, out.contains("_cf_captcha/") && out.contains("height=\"50\" width=\"200\""));
    }

    @Test
    public void imageFunctions() throws Exception {
        assertEquals("ff0000|ffff|30x24|YES|8|YES|30|15|NO|YES", page("imagefn.cfm"));
    }

    @Test
    public void cacheFunctionsAndCfcacheOnEachEngine() throws Exception {
        // Each row pairs the engine query value with the label the page prints in the middle of
        // the expected string.
        String[][] engines = {{"ehcache", "Ehcache"}, {"jcs", "JCS"}, {"redis", "Redis"}, {"memcached", "Memcached"}};
        for (String[] e : engines) {
            assertEquals(e[0], "[1][1] v1|r1|tagged|1|k1,k2,t1|YES|YESNO|YES|" + e[1] + " |NO|2|NO",
                    page("cache/index.cfm?engine=" + e[0]));
        }
        // the custom engine is a component under CFIDE/cache; the page installs it
        String custom;
        // The finally block removes the component's directory even if the page fails; the file
        // goes first because File.delete only removes an empty directory.
        try {
            custom = page("cache/index.cfm?engine=pages_files_mem");
        } finally {
            File dir = new File("src/main/webapp/CFIDE/cache/pages_files_mem");
            new File(dir, "MemCache.cfc").delete();
            dir.delete();
        }
        // Only a prefix is checked; where the other engines print YES, the custom engine prints
        // "-".
        assertTrue(custom, custom.startsWith("[1][1] v1|r1|tagged|1|k1,k2,t1|-|YESNO|YES|pages_files_mem |NO|2|"));
        // a whole page kept by cfcache is served again without running
        String first = page("cache/page.cfm?engine=redis");
        assertTrue(first, first.startsWith("run "));
        // The second request must print exactly the same text as the first, run marker included,
        // which shows that the kept page was served.
        assertEquals(first, page("cache/page.cfm?engine=redis"));
    }

    @Test
    public void cfcacheWithAnIdServesTheWholePageOnce() throws Exception {
        String first = page("cache/pageid.cfm");
        // "before run 1" is the whole white-space-folded output of the first request.
        assertEquals("before run 1", first);
        assertEquals(first, page("cache/pageid.cfm"));
    }
}
