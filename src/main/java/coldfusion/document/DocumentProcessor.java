package coldfusion.document;

import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentSectionProperties;
import coldfusion.document.spi.Exporter;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.document.spi.PageNoCallbackHandler;
import coldfusion.document.spi.URLConnectionSettings;
import coldfusion.runtime.RuntimeServiceImpl;

import com.icesoft.util.PageDecorator.HeaderFooterDecoration;
import com.lowagie.text.DocumentException;

import ice.net.proxy.Proxy;
import ice.storm.ContentLoader;
import ice.storm.StormBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.List;

/**
 * Renders the content of a cfdocument, a cfdocumentsection or a presentation slide: the HTML of
 * the tag body, or the document at a URL or in a file. The content is loaded (through the
 * document's proxy and credentials), made into a DocumentSection and laid out with iText. Given a
 * list, the section is added to it for the document to print later; without one it is printed at
 * once and the output is finished.
 */
public class DocumentProcessor {

    private final URLConnectionSettings settings;
    private long requestTimeOut;
    private long deadline;
    private DocumentProperties docProperties;
    private DocumentSectionProperties sectionProperties;
    private PageNoCallbackHandler pageNoCallbackHandler;
    private Exporter exporter;
    private HeaderFooterContentProvider header;
    private HeaderFooterContentProvider footer;

    public DocumentProcessor(URLConnectionSettings settings) {
        this.settings = settings != null ? settings : new URLConnectionSettings();
    }

    /** Milliseconds the rendering may take; 0 for no limit. */
    public void setRequestTimeOut(long requestTimeOut) {
        this.requestTimeOut = Math.max(0, requestTimeOut);
    }

    public void setDocumentProperties(DocumentProperties docProperties) {
        this.docProperties = docProperties;
    }

    /** The page setup of the section; without one the document's own page setup is used. */
    public void setSectionProperties(DocumentSectionProperties sectionProperties) {
        this.sectionProperties = sectionProperties;
    }

    public void setPageNoCallbackHandler(PageNoCallbackHandler pageNoCallbackHandler) {
        this.pageNoCallbackHandler = pageNoCallbackHandler;
    }

    public void setExporter(Exporter exporter) {
        this.exporter = exporter;
    }

    public void setHeaderContentProvider(HeaderFooterContentProvider header) {
        this.header = header;
    }

    public void setFooterContentProvider(HeaderFooterContentProvider footer) {
        this.footer = footer;
    }

    /** Renders HTML text; relative links and images are resolved against baseUrl. */
    public void processContent(String content, URL baseUrl, String charset, List sections) throws Exception {
        String cs = charset != null ? charset : RuntimeServiceImpl.getDefaultCharset();
        ContentLoader loader = new CFContentLoader(baseUrl, new ByteArrayInputStream(content.getBytes(cs)),
                "text/html; charset=" + cs, proxyOf(settings), settings);
        process(loader, cs, sections);
    }

    /** Renders the document at a URL. mimetype overrides the type the server reports. */
    public void processContent(URL url, String charset, String mimetype, URL baseUrl, List sections) throws Exception {
        startClock();
        ContentLoader loader = createLoader(url, mimetype, settings, deadline);
        process(loader, charset, sections);
    }

    /** Renders a local file. mimetype overrides the type guessed from its name. */
    public void processContent(File file, String charset, String mimetype, URL baseUrl, List sections) throws Exception {
        if (file == null || !file.isFile()) {
            throw new RenderException("The file " + file + " does not exist.");
        }
        ContentLoader loader = new CFContentLoader(file.toURI().toURL(), mimetype, null, settings);
        process(loader, charset, sections);
    }

    /** A loader for a URL, going through the proxy and credentials of the settings. */
    static ContentLoader createLoader(URL url, String mimetype, URLConnectionSettings settings, long deadline) {
        ContentLoader loader = new CFContentLoader(url, mimetype, proxyOf(settings), settings);
        if (deadline > 0) {
            loader.setTimeout((int) Math.max(1, Math.min(Integer.MAX_VALUE, deadline - System.currentTimeMillis())));
        }
        if (settings != null && settings.getUserAgent() != null) {
            loader.setRequestProperty("User-Agent", settings.getUserAgent());
        }
        return loader;
    }

    static Proxy proxyOf(URLConnectionSettings settings) {
        if (settings == null || !settings.hasProxy()) {
            return null;
        }
        return new Proxy(settings.getProxyHost(), settings.getProxyPort());
    }

    private void startClock() {
        if (deadline == 0 && requestTimeOut > 0) {
            deadline = System.currentTimeMillis() + requestTimeOut;
        }
    }

    private void checkTimeout() throws TimeOutException {
        if (deadline > 0 && System.currentTimeMillis() > deadline) {
            throw new TimeOutException(requestTimeOut);
        }
    }

    private void process(ContentLoader loader, String charset, List sections) throws Exception {
        if (docProperties == null) {
            throw new IllegalStateException("No document properties");
        }
        startClock();
        if (deadline > 0) {
            loader.setTimeout((int) Math.max(1, Math.min(Integer.MAX_VALUE, deadline - System.currentTimeMillis())));
        }

        StormBase stormBase = new StormBase();
        boolean keep = false;
        try {
            try {
                stormBase.loadContent(loader);
            } catch (InterruptedIOException e) {
                throw new TimeOutException(requestTimeOut);
            } catch (IOException e) {
                throw new RenderException("The content at " + loader.getURL() + " could not be loaded: " + e.getMessage());
            }
            checkTimeout();
            URL location = stormBase.getLocation();
            int status = stormBase.getResponseCode();
            if (status == 401 || status == 407) {
                throw new AuthenticationFailedException(String.valueOf(location));
            }
            if (status >= 400) {
                throw new RenderException("The server returned HTTP status " + status + " for " + location + ".");
            }

            DocumentSection section = createSection(stormBase, charset);
            section.countPages();
            checkTimeout();

            if (sections != null) {
                sections.add(section);
                keep = true;
                return;
            }
            CFDocument document = docProperties.getDocument();
            document.setTotalPageCount(section.getSectiontotalpagecount());
            section.print();
            docProperties.getWriter().close();
        } catch (HeaderFooterDecoration.InvalidHeaderFooterSizeException e) {
            // reported with the size exception as its cause
            throw new DocumentException(e);
        } finally {
            if (!keep) {
                stormBase.dispose();
            }
        }
    }

    private DocumentSection createSection(StormBase stormBase, String charset) throws Exception {
        double scale = docProperties.getScale() > 0 ? docProperties.getScale() / 100.0 : 1.0;
        URL location = stormBase.getLocation();
        String type = stormBase.getMimeType();
        HtmlContent content;
        byte[] image = null;
        if (type == null || type.equals("text/html") || type.equals("application/xhtml+xml") || type.equals("text/xml")
                || type.equals("application/xml") || type.equals("content/unknown") || type.equals("application/octet-stream")) {
            content = new HtmlContent(stormBase.getText(charset), location, docProperties.isExternalLinksOn(), scale);
        } else if (type.startsWith("text/")) {
            content = HtmlContent.fromText(stormBase.getText(charset), location, scale);
        } else if (type.startsWith("image/") && location != null) {
            content = HtmlContent.fromImage(location, scale);
            image = stormBase.getContent();
        } else {
            throw new RenderException("Content of type " + type + " cannot be rendered.");
        }

        DocumentSectionProperties sp = sectionProperties;
        if (sp == null) {
            sp = docProperties.createDocumentSection(new DocumentMargin(), null, 0);
        }
        DocumentSection section = new DocumentSection(docProperties, sp, stormBase, content, exporter, header, footer,
                pageNoCallbackHandler, settings);
        section.setDeadline(deadline, requestTimeOut);
        if (image != null) {
            section.putImage(location.toString(), image);
        }
        return section;
    }

    /** The content was not rendered within the time limit. */
    public static class TimeOutException extends Exception {

        private final long timeoutMillis;

        public TimeOutException(long timeoutMillis) {
            super("The document was not rendered within " + timeoutMillis + " ms");
            this.timeoutMillis = timeoutMillis;
        }

        /** The limit, in seconds. */
        public long getTimeout() {
            return timeoutMillis / 1000;
        }
    }

    /** The content could not be loaded or laid out. */
    public static class RenderException extends Exception {

        public RenderException(String message) {
            super(message);
        }
    }

    /** The server of the content refused the credentials (or asked for some that were not given). */
    public static class AuthenticationFailedException extends Exception {

        private final String url;

        public AuthenticationFailedException(String url) {
            super("Authentication failed for " + url);
            this.url = url;
        }

        public String getURL() {
            return url;
        }
    }
}
