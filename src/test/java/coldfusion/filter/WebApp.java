/*
 * Starts one embedded Jetty server on first use and gives the page tests a small HTTP client for
 * it. port() builds and starts the server under the class lock, serving the main and test webapp
 * directories as one tree, and later calls return the cached port. get and request both go through
 * port(), so whichever test runs first starts the server. Every response comes back as a
 * two-element array: the status as text, then the UTF-8 body.
 */
package coldfusion.filter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/** The web application as `mvn jetty:run` starts it, once for all page tests of a run. */
public final class WebApp {

    private static Server server;
    private static int port;

    private WebApp() {
    }

    public static synchronized int port() throws Exception {
        if (server == null) {
            // Port 0 lets the OS pick a free port; the real port is read back from the first
            // connector after start.
            server = new Server(0);
            WebAppContext app = new WebAppContext();
            app.setContextPath("/");
            app.setBaseResource(new ResourceCollection(new String[] {"src/main/webapp", "src/test/webapp"}));
            // Parent-first loading makes classes on the test classpath win over copies inside the
            // webapp.
            app.setParentLoaderPriority(true);
            server.setHandler(app);
            server.start();
            port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
        return port;
    }

    /** GETs a path; returns {status, body}. */
    public static String[] get(String path) throws Exception {
        return request(path, null);
    }

    /** POSTs a form-encoded body (or GETs when it is null); returns {status, body}. */
    public static String[] request(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // Responses of 400 and above keep their body in the error stream, which can be null; a
        // null stream gives an empty body.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(out);
        }
        return new String[] {String.valueOf(status), out.toString("UTF-8")};
    }
}
