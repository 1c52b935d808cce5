package coldfusion.tagext.html;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.NeoJspWriter;
import coldfusion.tagext.GenericTag;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * cfhtmlhead: puts text into the head section of the page being generated, before its
 * &lt;/head&gt;. The page output must still be in the buffer: once it has been flushed, the head
 * cannot change and InvalidHtmlHeadException is thrown.
 */
public class HtmlheadTag extends GenericTag {

    /** Request attribute: where the last prepended text ended in the page buffer. */
    private static final String PREPEND_MARK = "coldfusion.tagext.html.HtmlheadTag.prepend";

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        try {
            writeToHead(text, out);
        } finally {
            onTagEnd();
        }
        return SKIP_BODY;
    }

    public void release() {
        text = null;
        super.release();
    }

    public static void writeToHead(String text, JspWriter out) {
        writeToHead(text, out, false);
    }

    /**
     * Inserts text into the head of the page held by the buffer under out: before &lt;/head&gt;,
     * or with prepend at the start of the head (after text prepended earlier, so that prepended
     * pieces keep their order). In a buffer with no head yet the text goes first, or at the end
     * when a head is open and not yet closed.
     */
    public static void writeToHead(String text, JspWriter out, boolean prepend) {
        if (text == null || text.length() == 0) {
            return;
        }
        JspWriter w = out;
        while (w instanceof BodyContent) {
            JspWriter enclosing = ((BodyContent) w).getEnclosingWriter();
            if (enclosing == null) {
                break;
            }
            w = enclosing;
        }
        if (!(w instanceof CFOutput)) {
            throw new InvalidHtmlHeadException();
        }
        FusionContext fc = FusionContext.getCurrent();
        if ((w instanceof NeoJspWriter && ((NeoJspWriter) w).isFlushed())
                || (fc != null && fc.getResponse() != null && fc.getResponse().isCommitted())) {
            throw new InvalidHtmlHeadException();
        }
        StringBuilder sb = ((CFOutput) w).getBuffer();
        synchronized (sb) {
            String lower = sb.toString().toLowerCase();
            int headOpen = findHeadOpen(lower);
            int headClose = lower.indexOf("</head");
            int pos;
            if (prepend) {
                int start = headOpen >= 0 ? headOpen : 0;
                int limit = headClose >= 0 ? headClose : sb.length();
                pos = start;
                ServletRequest req = fc == null ? null : fc.getRequest();
                Object mark = req == null ? null : req.getAttribute(PREPEND_MARK);
                if (mark instanceof Object[]) {
                    Object[] m = (Object[]) mark;
                    int p = ((Integer) m[1]).intValue();
                    if (m[0] == sb && p >= start && p <= limit) {
                        pos = p;
                    }
                }
                sb.insert(pos, text);
                if (req != null) {
                    req.setAttribute(PREPEND_MARK, new Object[] {sb, new Integer(pos + text.length())});
                }
            } else {
                if (headClose >= 0) {
                    pos = headClose;
                } else if (headOpen >= 0) {
                    pos = sb.length();
                } else {
                    pos = 0;
                }
                sb.insert(pos, text);
            }
        }
    }

    /** The index just past the "&lt;head ...&gt;" open tag, or -1. */
    private static int findHeadOpen(String lower) {
        int i = 0;
        while ((i = lower.indexOf("<head", i)) >= 0) {
            int after = i + 5;
            if (after < lower.length()) {
                char c = lower.charAt(after);
                if (c == '>' || Character.isWhitespace(c)) {
                    int gt = lower.indexOf('>', after);
                    return gt < 0 ? -1 : gt + 1;
                }
            }
            i = after;
        }
        return -1;
    }

    /**
     * The head of the page can no longer be written: the output was flushed, or does not go to
     * a page buffer.
     */
    public static class InvalidHtmlHeadException extends ApplicationException {
        public String getMessage() {
            return "Unable to add text to the HTML HEAD tag: the page output has already been flushed"
                    + " or is not buffered.";
        }
    }
}
