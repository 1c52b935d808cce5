/*
 * Handles one section tag inside a document tag, so that its content is laid out when the body
 * ends. The setters check and store the attributes; doStartTag finds the enclosing document tag,
 * checks nesting and turns src into either a file or a URL. Item tags inside the body hand over
 * header and footer providers before doAfterBody runs. doAfterBody takes the buffered body, lays
 * it out through a DocumentProcessor (as a privileged action when a security manager is installed)
 * and maps processor failures to tag exceptions. release resets every field so the handler can be
 * used again.
 */
package coldfusion.tagext.lang;

import coldfusion.document.AuthenticationFailedException;
import coldfusion.document.DocumentInvalidMimeTypeException;
import coldfusion.document.DocumentInvalidParentTagException;
import coldfusion.document.DocumentInvalidSrcException;
import coldfusion.document.DocumentMargin;
import coldfusion.document.DocumentMissingParentTagException;
import coldfusion.document.DocumentProcessTimeOutException;
import coldfusion.document.DocumentProcessor;
import coldfusion.document.DocumentRenderException;
import coldfusion.document.DocumentSection;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentSectionProperties;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.document.spi.URLConnectionSettings;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.net.ResolvePage;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * cfdocumentsection: one section of the enclosing cfdocument, with its own margins, headers and
 * footers. The body (or src/srcfile when the body is empty) is laid out when the section ends and
 * queued on the document, which prints the queued sections in order.
 */
public class DocumentSectionTag extends GenericTag implements BodyTag {

    private String name;
    /**
     * -1 means the attribute was not given and the document's own margin applies.
     */
    private double margintop = -1;
    private double marginbottom = -1;
    private double marginleft = -1;
    private double marginright = -1;
    private String src;
    /**
     * Set in doStartTag only when src is not an existing absolute file path.
     */
    private URL srcUrl;
    /**
     * Comes from srcfile, or from src when it names an existing absolute file.
     */
    private File sourceFile;
    private String mimetype;
    private String userAgent;
    private String authUser;
    private String authPassword;

    /**
     * Found in doStartTag; every later step depends on it.
     */
    private DocumentTag documentTag;
    private HeaderFooterContentProvider header;
    private HeaderFooterContentProvider footer;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setMargintop(double m) {
        margintop = m;
    }

    public void setMarginbottom(double m) {
        marginbottom = m;
    }

    public void setMarginleft(double m) {
        marginleft = m;
    }

    public void setMarginright(double m) {
        marginright = m;
    }

    /** Resolved against the page URL when the section starts. */
    public void setSrc(String src) {
        // A null or blank value is rejected immediately; the stored value is trimmed.
        if (src == null || src.trim().length() == 0) {
            throw new DocumentInvalidSrcException(src);
        }
        this.src = src.trim();
    }

    /** An absolute path to an existing file. */
    public void setSrcfile(String file) {
        if (file == null || file.trim().length() == 0) {
            throw new DocumentInvalidSrcException(file);
        }
        File f = new File(file.trim());
        // The file must be absolute and exist when the attribute is set, not when the section is
        // laid out.
        if (!f.isAbsolute() || !f.exists()) {
            throw new DocumentInvalidSrcException(file);
        }
        sourceFile = f;
    }

    public void setMimetype(String mimeType) {
        // A value without a slash, such as "html", is rejected; "text/html" is kept trimmed.
        if (mimeType == null || mimeType.trim().length() == 0 || mimeType.indexOf('/') == -1) {
            throw new DocumentInvalidMimeTypeException(mimeType);
        }
        this.mimetype = mimeType.trim();
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setAuthUser(String authUser) {
        this.authUser = authUser;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    /** Set by a cfdocumentitem type="header" inside the section. */
    public void setHeaderContentProvider(HeaderFooterContentProvider header) {
        this.header = header;
    }

    /** Set by a cfdocumentitem type="footer" inside the section. */
    public void setFooterContentProvider(HeaderFooterContentProvider footer) {
        this.footer = footer;
    }

    /**
     * The section must sit in a cfdocument, and not inside another section or item.
     */
    public int doStartTag() throws JspException {
        onTagStart();
        Tag t = getParent();
        // Unrelated tags between the section and the document are passed over, but a section or
        // item tag in between is an error; the nearest document tag is used.
        while (t != null && !(t instanceof DocumentTag)) {
            if (t instanceof DocumentSectionTag || t instanceof DocumentItemTag) {
                throw new DocumentInvalidParentTagException(t.getClass().getName());
            }
            t = t.getParent();
        }
        if (t == null) {
            throw new DocumentMissingParentTagException();
        }
        documentTag = (DocumentTag) t;
        documentTag.setHaveSectionTag();

        // srcfile wins over src. An src that is an existing absolute path is read as a file;
        // anything else, such as a relative "report.html", is resolved against the page into a
        // URL.
        if (src != null && sourceFile == null) {
            File f = new File(src);
            if (f.isAbsolute() && f.exists()) {
                sourceFile = f;
            } else {
                try {
                    srcUrl = new URL(resolveURL(src));
                } catch (MalformedURLException e) {
                    throw new DocumentInvalidSrcException(src);
                }
            }
        }
        // Buffering collects the body into bodyContent for doAfterBody.
        return EVAL_BODY_BUFFERED;
    }

    public int doAfterBody() throws JspException {
        // bodyContent is null when the tag has no body; whitespace-only text counts as empty.
        final String content = bodyContent == null ? "" : bodyContent.getString().trim();
        if (bodyContent != null) {
            bodyContent.clearBody();
        }
        // A section needs a body, a src URL or a source file.
        if (content.length() == 0 && srcUrl == null && sourceFile == null) {
            throw new DocumentTag.EmptyBodyException();
        }
        try {
            if (System.getSecurityManager() == null) {
                layOut(content);
            } else {
                try {
                    // Under a security manager the layout, which reads files and URLs, runs with
                    // this code's own permissions.
                    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            layOut(content);
                            return null;
                        }
                    });
                } catch (PrivilegedActionException e) {
                    // Unwrapping the cause lets the catch clauses below map it as if it had been
                    // thrown directly.
                    throw e.getException();
                }
            }
        } catch (DocumentProcessor.TimeOutException te) {
            throw new DocumentProcessTimeOutException(te.getTimeout());
        } catch (DocumentProcessor.RenderException ex) {
            throw new DocumentRenderException(ex.getMessage());
        } catch (DocumentProcessor.AuthenticationFailedException ex) {
            throw new AuthenticationFailedException(ex.getURL());
        } catch (ApplicationException ae) {
            throw ae;
        } catch (Throwable e) {
            throw new DocumentTagException(e);
        }
        // The body is evaluated only once.
        return SKIP_BODY;
    }

    /**
     * Lays the content out as a new section on the document's section queue. The section's page
     * numbers follow those of the sections (and filled forms) already queued.
     */
    private void layOut(String content) throws Exception {
        List sections = documentTag.getSectionQueue();
        // The shift counts pages already used: 2 filled-form pages and queued sections of 3 and 4
        // pages give 9.
        int pageShift = documentTag.getPdfFormPageCount();
        for (Iterator it = sections.iterator(); it.hasNext();) {
            pageShift += ((DocumentSection) it.next()).getSectiontotalpagecount();
        }

        DocumentProperties docProperties = documentTag.getDocumentProperties();
        DocumentSectionProperties sectionProperties =
                docProperties.createDocumentSection(getMargin(), name, pageShift);

        DocumentProcessor dr = new DocumentProcessor(getURLConnectionSettings());
        if (ServiceFactory.getRuntimeService().timeoutRequests()) {
            // The request timeout limit is given in seconds and the processor takes milliseconds.
            dr.setRequestTimeOut(ServiceFactory.getRuntimeService().getRequestTimeoutLimit() * 1000L);
        }
        dr.setDocumentProperties(docProperties);
        dr.setSectionProperties(sectionProperties);
        dr.setPageNoCallbackHandler(documentTag.getPageNoCallbackHandler());
        dr.setExporter(documentTag.getExporter());
        // A header or footer given in this section overrides the document's.
        dr.setHeaderContentProvider(header != null ? header : documentTag.getHeaderProvider());
        dr.setFooterContentProvider(footer != null ? footer : documentTag.getFooterProvider());

        URL baseUrl = documentTag.getBaseURL();
        // Body content is preferred over src; the last branch relies on doAfterBody having checked
        // that a source file exists.
        if (content.length() > 0) {
            dr.processContent(content, baseUrl, documentTag.getCharset(), sections);
        } else if (srcUrl != null) {
            dr.processContent(srcUrl, null, mimetype, baseUrl, sections);
        } else {
            dr.processContent(sourceFile, null, mimetype, baseUrl, sections);
        }
    }

    /** Margins given in the document's unit, in inches; -1 leaves the document's margin. */
    private DocumentMargin getMargin() {
        // Any unit other than cm, including none, is taken as inches; 2.54 cm becomes 1 inch.
        boolean inch = !"cm".equalsIgnoreCase(documentTag.getUnit());
        DocumentMargin margin = new DocumentMargin();
        if (margintop != -1) {
            margin.setTop(inch ? margintop : margintop / 2.54);
        }
        if (marginbottom != -1) {
            margin.setBottom(inch ? marginbottom : marginbottom / 2.54);
        }
        if (marginleft != -1) {
            margin.setLeft(inch ? marginleft : marginleft / 2.54);
        }
        if (marginright != -1) {
            margin.setRight(inch ? marginright : marginright / 2.54);
        }
        return margin;
    }

    /** The document's connection settings, with this section's credentials and agent. */
    private URLConnectionSettings getURLConnectionSettings() {
        URLConnectionSettings settings = documentTag.getURLConnectionSettings();
        if (authUser != null || userAgent != null) {
            // Cloned so the document's settings, used by other sections, are not changed.
            settings = (URLConnectionSettings) settings.clone();
            if (authUser != null) {
                settings.setAuthUserName(authUser);
                // The password is set only together with a user; a password alone is ignored.
                settings.setAuthPassword(authPassword);
            }
            if (userAgent != null) {
                settings.setUserAgent(userAgent);
            }
        }
        return settings;
    }

    private String resolveURL(String src) {
        ResolvePage rp = new ResolvePage();
        String baseUrlStr = null;
        try {
            // A malformed base URL leaves baseUrlStr null for ResolvePage.
            baseUrlStr = documentTag.getBaseURL().toString();
        } catch (MalformedURLException e) {
        }
        String parentUrl = rp.prepareUrl(baseUrlStr);
        String contextUrl = rp.baseUrl(baseUrlStr) + request.getContextPath();
        String resolved = rp.resolveUrl(src, parentUrl, contextUrl);
        // When nothing can be resolved, src is used as written.
        return resolved == null ? src : resolved;
    }

    public int doEndTag() throws JspException {
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release() {
        name = null;
        // The -1 sentinels are restored so a reused handler does not keep margins from its last
        // use.
        margintop = -1;
        marginbottom = -1;
        marginleft = -1;
        marginright = -1;
        src = null;
        srcUrl = null;
        sourceFile = null;
        mimetype = null;
        userAgent = null;
        authUser = null;
        authPassword = null;
        documentTag = null;
        header = null;
        footer = null;
        super.release();
    }
}
