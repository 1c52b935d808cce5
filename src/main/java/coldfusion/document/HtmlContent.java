/*
 * Turns an HTML string into page runs of balanced HTML that iText's HTMLWorker can lay out, all
 * during construction. The constructor hands the text to prepare, which strips comments and
 * declarations, reads the base tag, gathers style-block rules into the rules map, removes hidden
 * blocks and the head, and then runs the Balancer. The Balancer fills base, background and pages,
 * which the getters only read afterwards. The static parse then turns one page run into iText
 * elements and falls back to parseText, plain paragraphs, when HTMLWorker fails.
 */
package coldfusion.document;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.FontFactoryImp;
import com.lowagie.text.Paragraph;
import com.lowagie.text.html.Markup;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.ImageProvider;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * The HTML of a document, made ready for iText's HTMLWorker: what a browser does not show (head,
 * scripts, styles, comments) is dropped, the rules of style blocks are written into the style of
 * the elements they select, tags are balanced (unclosed cells, rows, items and paragraphs are
 * closed), links and images are made absolute, and the content is cut into pages where it asks for
 * a page break (CSS page-break-before or page-break-after: always).
 */
public class HtmlContent {

    /**
     * A comment with no closing marker runs to the end of the input, so everything after a stray
     * "<!--" is removed.
     */
    private static final Pattern COMMENT = Pattern.compile("<!--.*?(-->|\\z)", Pattern.DOTALL);
    /**
     * Runs after the CDATA and COMMENT patterns in prepare; if it ran first, "<!-- a > b -->"
     * would be cut at its first '>' and leave " b -->" behind.
     */
    private static final Pattern DECLARATION = Pattern.compile("<![^>]*>|<\\?.*?\\?>", Pattern.DOTALL);
    /**
     * Group 1 is the section's content, which prepare keeps in place of the wrapper.
     */
    private static final Pattern CDATA = Pattern.compile("<!\\[CDATA\\[(.*?)\\]\\]>", Pattern.DOTALL);
    /**
     * Group 1 is the CSS text; an unclosed style block takes the rest of the document.
     */
    private static final Pattern STYLE_BLOCK = Pattern.compile("<style\\b[^>]*>(.*?)(</style\\s*>|\\z)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * The backreference makes each block end only at a close tag of its own name, so "<script>" is
     * not ended by "</title>".
     */
    private static final Pattern HIDDEN_BLOCK = Pattern.compile("<(script|noscript|title|object|applet|iframe|select|textarea)\\b[^>]*>.*?(</\\1\\s*>|\\z)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * The lookahead ends an unclosed head just before the body tag without consuming it, so the
     * body's attributes are still seen.
     */
    private static final Pattern HEAD = Pattern.compile("<head\\b[^>]*>.*?(</head\\s*>|(?=<body\\b)|\\z)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the href value, up to a quote, white space or '>'.
     */
    private static final Pattern BASE = Pattern.compile("<base\\b[^>]*href\\s*=\\s*[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is "/" for a close tag, group 2 the name, group 3 the attribute text; quoted values
     * may hold '>', so <a title="x>y"> is one tag.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9:_-]*)((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>", Pattern.DOTALL);
    /**
     * A bare attribute with no '=' matches with group 2 null; attributes() then uses the name as
     * its value.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z_:][-a-zA-Z0-9_:.]*)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?");
    /**
     * Decimal, hex and named references; matched where an '&' appears so existing entities are
     * kept rather than escaped twice.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");
    private static final Pattern PAGE_BREAK_BEFORE = Pattern.compile("page-break-before\\s*:\\s*always", Pattern.CASE_INSENSITIVE);
    private static final Pattern PAGE_BREAK_AFTER = Pattern.compile("page-break-after\\s*:\\s*always", Pattern.CASE_INSENSITIVE);
    /**
     * Matches both background and background-color and captures only the first token, so
     * "background: #fff url(x)" yields "#fff".
     */
    private static final Pattern BACKGROUND = Pattern.compile("background(?:-color)?\\s*:\\s*([#a-zA-Z0-9]+)", Pattern.CASE_INSENSITIVE);
    /**
     * A plain number with optional px, e.g. "120px" gives 120; "50%" or "10em" do not match.
     */
    private static final Pattern LENGTH = Pattern.compile("\\s*([0-9]*\\.?[0-9]+)\\s*(px)?\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * Least spacing, in iText's units, that parse gives above and below each table.
     */
    private static final float TABLE_SPACING = 4f;

    /**
     * Void elements are written self-closed and never pushed on the stack; their close tags are
     * ignored.
     */
    private static final Set VOID = set("br img hr meta link input area base col param wbr embed source basefont frame isindex");
    /**
     * Only the tags themselves are skipped; text between them still reaches the output.
     */
    private static final Set DROPPED = set("html head meta link base form input button label option optgroup thead tbody tfoot colgroup col map area frameset frame noframes");
    /**
     * Read by closeImplied: a start tag in this set, other than a cell, row or item, closes an
     * open paragraph.
     */
    private static final Set BLOCK = set("p div table ul ol dl h1 h2 h3 h4 h5 h6 pre blockquote hr center address li tr td th body");
    /**
     * Tag names given to HTMLWorker under another name; a value may carry fixed attributes after a
     * space, which only start tags get.
     */
    private static final Map RENAMED = new HashMap();

    static {
        RENAMED.put("center", "div align=\"center\"");
        RENAMED.put("blockquote", "div");
        RENAMED.put("address", "div");
        RENAMED.put("dl", "div");
        RENAMED.put("dt", "div");
        RENAMED.put("dd", "div");
        RENAMED.put("section", "div");
        RENAMED.put("article", "div");
        RENAMED.put("header", "div");
        RENAMED.put("footer", "div");
        RENAMED.put("nav", "div");
        RENAMED.put("main", "div");
        RENAMED.put("aside", "div");
        RENAMED.put("figure", "div");
        RENAMED.put("caption", "div align=\"center\"");
        RENAMED.put("code", "font face=\"Courier\"");
        RENAMED.put("tt", "font face=\"Courier\"");
        RENAMED.put("kbd", "font face=\"Courier\"");
        RENAMED.put("samp", "font face=\"Courier\"");
        RENAMED.put("del", "s");
        RENAMED.put("ins", "u");
        RENAMED.put("cite", "i");
        RENAMED.put("var", "i");
        RENAMED.put("dfn", "i");
        RENAMED.put("abbr", "span");
        RENAMED.put("acronym", "span");
        RENAMED.put("q", "span");
        RENAMED.put("small", "font size=\"2\"");
        RENAMED.put("big", "font size=\"4\"");
    }

    /**
     * Names are split on single spaces, so the lists above must not hold double spaces.
     */
    private static Set set(String names) {
        Set s = new HashSet();
        String[] n = names.split(" ");
        for (int i = 0; i < n.length; i++) {
            s.add(n[i]);
        }
        return s;
    }

    /**
     * Replaced by prepare when the document has a base tag.
     */
    private URL base;
    private final boolean externalLinks;
    /**
     * Non-positive factors are replaced by 1.
     */
    private final double scale;
    /**
     * Set by bodyBackground each time a body tag is seen, so the last body tag decides.
     */
    private Color background;
    // CSS rules from style blocks: "tag", ".class" and "tag.class" to declarations
    private final Map rules = new HashMap();
    // the content, one string of balanced HTML per page run
    private final List pages = new ArrayList();

    /**
     * @param html          the document
     * @param base          where relative links and images are resolved (a base tag overrides it)
     * @param externalLinks false drops the links of the document
     * @param scale         factor the sizes of images are given in (1 for 100%)
     */
    public HtmlContent(String html, URL base, boolean externalLinks, double scale) {
        this.base = base;
        this.externalLinks = externalLinks;
        this.scale = scale > 0 ? scale : 1;
        // All parsing happens here; a null document becomes empty text, and finishPage still gives
        // it one empty page run.
        prepare(html == null ? "" : html);
    }

    /** Plain text, shown as preformatted. */
    public static HtmlContent fromText(String text, URL base, double scale) {
        // Escaped so any markup in the text shows literally.
        return new HtmlContent("<pre>" + escape(text) + "</pre>", base, true, scale);
    }

    /** A document that is one image. */
    public static HtmlContent fromImage(URL image, double scale) {
        // The image's own URL serves as the base of the document.
        return new HtmlContent("<img src=\"" + escape(image.toString()) + "\">", image, true, scale);
    }

    public URL getBase() {
        return base;
    }

    /** The background colour of the body, or null. */
    public Color getBackgroundColor() {
        return background;
    }

    /** The page runs of the document: each starts on a new page. */
    public List getPages() {
        return pages;
    }

    /**
     * The elements of one page run, set in the given fonts, with images from the given provider.
     * HTML that HTMLWorker cannot take is shown as its text.
     */
    public static List parse(String page, FontFactoryImp fonts, ImageProvider images) {
        // Property keys HTMLWorker reads for the font factory and the image provider.
        HashMap props = new HashMap();
        if (fonts != null) {
            props.put("font_factory", fonts);
        }
        if (images != null) {
            props.put("img_provider", images);
        }
        try {
            // No style sheet is passed; styles reach HTMLWorker only as the inline style
            // attributes the Balancer wrote.
            List elements = HTMLWorker.parseToList(new StringReader(page), null, props);
            if (elements == null) {
                return new ArrayList();
            }
            for (Iterator it = elements.iterator(); it.hasNext();) {
                Object e = it.next();
                // a table keeps some room from the text around it
                if (e instanceof PdfPTable) {
                    PdfPTable table = (PdfPTable) e;
                    // Keeps the larger value: spacing 2 becomes 4, spacing 10 stays 10.
                    table.setSpacingBefore(Math.max(table.spacingBefore(), TABLE_SPACING));
                    table.setSpacingAfter(Math.max(table.spacingAfter(), TABLE_SPACING));
                }
            }
            return elements;
        } catch (Exception e) {
            // Any failure of HTMLWorker, including a stack overflow below, falls back to text-only
            // paragraphs, so a page run always yields a list.
            return parseText(page, fonts);
        } catch (StackOverflowError e) {
            return parseText(page, fonts);
        }
    }

    /** The text of the HTML, a paragraph for each block. */
    static List parseText(String page, final FontFactoryImp fonts) {
        // Uses Swing's HTML parser: text is gathered until a block or flow-breaking tag and then
        // flushed as one paragraph.
        final List elements = new ArrayList();
        final StringBuffer text = new StringBuffer();
        HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
            public void handleText(char[] data, int pos) {
                // The trailing space keeps adjacent text pieces from running together; flush
                // collapses the extra spaces.
                text.append(data).append(' ');
            }

            public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                if (t.isBlock() || t.breaksFlow()) {
                    flush();
                }
            }

            public void handleEndTag(HTML.Tag t, int pos) {
                if (t.isBlock() || t.breaksFlow()) {
                    flush();
                }
            }

            public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                if (t.breaksFlow()) {
                    flush();
                }
            }

            public void flush() {
                // White space runs collapse to one space; text that is blank after trimming adds
                // no paragraph.
                String t = text.toString().replaceAll("\\s+", " ").trim();
                if (t.length() > 0) {
                    elements.add(fonts != null ? new Paragraph(t, fonts.getFont(null, 12)) : new Paragraph(t));
                }
                text.setLength(0);
            }
        };
        try {
            // The final true tells the parser to ignore a charset directive in the markup.
            new ParserDelegator().parse(new StringReader(page), callback, true);
            // Flushes text that follows the last breaking tag.
            callback.flush();
        } catch (Exception e) {
            // When even the Swing parser fails, tags are cut out by pattern and all the text
            // becomes one paragraph.
            elements.add(new Paragraph(page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()));
        }
        return elements;
    }

    /** True when an element list shows nothing (blank paragraphs only). */
    public static boolean isEmpty(List elements) {
        // An empty list counts as empty; any element other than a paragraph, such as a table,
        // counts as content.
        for (Iterator it = elements.iterator(); it.hasNext();) {
            Element e = (Element) it.next();
            if (!(e instanceof Paragraph) || !isBlank((Paragraph) e)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isBlank(Paragraph p) {
        for (Iterator it = p.getChunks().iterator(); it.hasNext();) {
            Chunk c = (Chunk) it.next();
            // A chunk shows something when it holds an image or text that is not all white space.
            if (c.getImage() != null || c.getContent().trim().length() > 0) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ preparation

    private void prepare(String html) {
        // The order matters: CDATA content is unwrapped before comments and declarations are cut,
        // so it is not lost with the "<!" forms.
        html = CDATA.matcher(html).replaceAll("$1");
        html = COMMENT.matcher(html).replaceAll("");
        html = DECLARATION.matcher(html).replaceAll("");

        // Only the first base tag counts; a relative href is resolved against the given base,
        // after decoding entities such as &amp;.
        Matcher m = BASE.matcher(html);
        if (m.find()) {
            try {
                base = base != null ? new URL(base, decode(m.group(1))) : new URL(decode(m.group(1)));
            } catch (MalformedURLException e) {
                // the base tag is ignored
            }
        }

        // Style blocks are joined in document order and then removed from the HTML.
        StringBuffer css = new StringBuffer();
        m = STYLE_BLOCK.matcher(html);
        while (m.find()) {
            css.append(m.group(1)).append('\n');
        }
        html = STYLE_BLOCK.matcher(html).replaceAll("");
        parseCss(css.toString());

        // Runs after the style blocks are read, because removing the head first would lose the
        // rules of a style block inside it.
        html = HIDDEN_BLOCK.matcher(html).replaceAll("");
        html = HEAD.matcher(html).replaceAll("");

        // The Balancer writes the page runs into pages.
        new Balancer().run(html);
    }

    private void parseCss(String css) {
        // Comments are blanked first; each rule is then the text before a '{' up to its matching
        // '}', counted by nesting depth.
        css = css.replaceAll("(?s)/\\*.*?\\*/", " ");
        int i = 0;
        int n = css.length();
        while (i < n) {
            int open = css.indexOf('{', i);
            if (open < 0) {
                break;
            }
            String selectors = css.substring(i, open).trim();
            // the matching close brace; at-rules may nest blocks
            int depth = 1;
            int j = open + 1;
            while (j < n && depth > 0) {
                char c = css.charAt(j);
                if (c == '{') {
                    depth++;
                } else if (c == '}') {
                    depth--;
                }
                j++;
            }
            // Math.max covers a brace at the very end: for "p{", open is 1, j stays 2, and the
            // body is empty instead of a reversed range.
            String body = css.substring(open + 1, Math.max(open + 1, j - 1)).trim();
            i = j;
            // At-rules and rules with nested blocks, such as @media, are skipped whole.
            if (selectors.startsWith("@") || body.indexOf('{') >= 0) {
                continue;
            }
            String[] list = selectors.split(",");
            for (int k = 0; k < list.length; k++) {
                String sel = list[k].trim().toLowerCase(Locale.ENGLISH);
                // Only "tag", ".class" and "tag.class" are kept; "div p", "#id", "a:hover" and "*"
                // are skipped.
                if (sel.length() == 0 || !sel.matches("[a-z0-9]*(\\.[-_a-z0-9]+)?")) {
                    continue;
                }
                String old = (String) rules.get(sel);
                // A repeated selector keeps both bodies, the later one after a ';'.
                rules.put(sel, old == null ? body : old + ";" + body);
            }
        }
    }

    /** The declarations the style rules give an element, followed by its own. */
    private String effectiveStyle(String tag, Map attrs) {
        // Order is tag rule, then for each class its ".class" and "tag.class" rules, then the
        // element's own style attribute, so its own declarations come last.
        StringBuffer style = new StringBuffer();
        append(style, (String) rules.get(tag));
        String cls = (String) attrs.get("class");
        if (cls != null) {
            String[] classes = decode(cls).trim().toLowerCase(Locale.ENGLISH).split("\\s+");
            for (int i = 0; i < classes.length; i++) {
                if (classes[i].length() > 0) {
                    append(style, (String) rules.get("." + classes[i]));
                    append(style, (String) rules.get(tag + "." + classes[i]));
                }
            }
        }
        append(style, (String) attrs.get("style"));
        return style.toString();
    }

    private static void append(StringBuffer sb, String decls) {
        if (decls == null) {
            return;
        }
        decls = decls.trim();
        if (decls.length() == 0) {
            return;
        }
        // A ';' is added only when the text so far does not already end with one.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ';') {
            sb.append(';');
        }
        sb.append(decls);
    }

    /**
     * Walks the tags of the document, keeping the stack of open elements: it closes what the
     * document leaves open, drops close tags that match nothing, and cuts page runs.
     */
    private class Balancer {

        // open elements: {name, start tag as written, "after" when a page break follows it}
        private final List stack = new ArrayList();
        /**
         * The current page run; pageBreak replaces it with a new buffer.
         */
        private StringBuffer out = new StringBuffer();
        /**
         * Set by non-blank text, images and rules; pageBreak and finishPage read it so that no
         * page run shows nothing.
         */
        private boolean hasContent;

        void run(String html) {
            // Text between tags goes to text(), tags to startTag or endTag; at the end everything
            // still open is closed, which can fire a pending break-after.
            Matcher m = TAG.matcher(html);
            int pos = 0;
            while (m.find()) {
                text(html.substring(pos, m.start()));
                pos = m.end();
                String name = m.group(2).toLowerCase(Locale.ENGLISH);
                if (m.group(1).length() > 0) {
                    endTag(name);
                } else {
                    String attrText = m.group(3);
                    // "<br/>" has attribute text "/"; the part from the last '/' is cut off before
                    // attributes are read.
                    boolean selfClosed = attrText.trim().endsWith("/");
                    if (selfClosed) {
                        attrText = attrText.substring(0, attrText.lastIndexOf('/'));
                    }
                    startTag(name, attributes(attrText), selfClosed);
                }
            }
            text(html.substring(pos));
            while (!stack.isEmpty()) {
                pop();
            }
            finishPage();
        }

        private void text(String s) {
            if (s.length() == 0) {
                return;
            }
            String top = currentName();
            // Inside a table or row but not inside a cell.
            boolean tableLevel = "table".equals(top) || "tr".equals(top);
            if (s.trim().length() == 0) {
                if (!tableLevel) {
                    out.append(s);
                }
                return;
            }
            if (tableLevel) {
                // text between table cells is not shown
                return;
            }
            // White space is kept as preformatted while any pre is open anywhere on the stack.
            out.append(escapeText(s, indexOf("pre") >= 0));
            hasContent = true;
        }

        private void startTag(String name, Map attrs, boolean selfClosed) {
            // Dropped tags get no style and cannot cause page breaks.
            if (DROPPED.contains(name)) {
                return;
            }
            if (name.equals("body")) {
                bodyBackground(attrs);
            }
            // The merged style is written back as the style attribute, so class and tag rules
            // reach HTMLWorker inline.
            String style = effectiveStyle(name, attrs);
            if (PAGE_BREAK_BEFORE.matcher(style).find()) {
                // The break comes before this tag is written, so the element starts the new run.
                pageBreak();
            }
            // Kept on the stack entry and acted on by pop when the element closes; for void
            // elements it acts at once.
            boolean breakAfter = PAGE_BREAK_AFTER.matcher(style).find();
            if (style.length() > 0) {
                attrs.put("style", style);
            }
            // Implied closes come before the containers below are opened, so a new cell first
            // closes the previous cell.
            closeImplied(name);
            // A stray cell gets a row and, when needed, a table opened around it; a stray row gets
            // a table; an item outside any list within the nearest cell gets a ul.
            if (name.equals("td") || name.equals("th")) {
                if (!openWithin("tr", "table")) {
                    if (!openWithin("table", null)) {
                        open("table");
                    }
                    open("tr");
                }
            } else if (name.equals("tr") && !openWithin("table", null)) {
                open("table");
            } else if (name.equals("li") && !openWithin("ul", "td") && !openWithin("ol", "td")) {
                open("ul");
            }
            // Links and images are rewritten before the tag text is built from attrs.
            if (name.equals("a")) {
                link(attrs);
            } else if (name.equals("img")) {
                image(attrs);
                hasContent = true;
            } else if (name.equals("hr")) {
                hasContent = true;
            }
            String tag = startTagText(name, attrs);
            if (VOID.contains(name)) {
                // The final '>' becomes "/>", so "<br>" is written as "<br/>".
                out.append(tag.substring(0, tag.length() - 1)).append("/>");
                if (breakAfter) {
                    pageBreak();
                }
                return;
            }
            push(name, tag, breakAfter);
            out.append(tag);
            // A self-closed element that is not void, such as "<div/>", is pushed and popped at
            // once, so its break-after still applies.
            if (selfClosed) {
                endTag(name);
            }
        }

        private void endTag(String name) {
            // A close tag with no open match is dropped; otherwise everything above the match
            // closes too, e.g. "</table>" over stack [table, tr, td, b] pops b, td, tr and table.
            if (VOID.contains(name) || DROPPED.contains(name)) {
                return;
            }
            int at = indexOf(name);
            if (at < 0) {
                return;
            }
            while (stack.size() > at) {
                pop();
            }
        }

        /** Closes what a start tag of that name ends in HTML: open paragraphs, cells, rows, items. */
        private void closeImplied(String name) {
            // An open p is closed only when no cell, item, div, body or table lies above it: stack
            // [td, p] with a new table closes p; stack [p, td] with a new div closes nothing.
            if (BLOCK.contains(name) && !name.equals("td") && !name.equals("th") && !name.equals("tr") && !name.equals("li")) {
                closeWithin("p", new String[] {"td", "th", "li", "div", "body", "table"});
            }
            if (name.equals("p")) {
                closeWithin("p", new String[] {"td", "th", "li", "div", "body", "table"});
            } else if (name.equals("li")) {
                closeWithin("li", new String[] {"ul", "ol", "td", "th"});
            } else if (name.equals("td") || name.equals("th")) {
                // A new cell closes the open td or th of the same row.
                closeWithin("td", new String[] {"tr", "table"});
                closeWithin("th", new String[] {"tr", "table"});
            } else if (name.equals("tr")) {
                closeWithin("tr", new String[] {"table"});
            } else if (name.equals("dt") || name.equals("dd")) {
                // The stack keeps the name "dl" though it is written as a div.
                closeWithin("dt", new String[] {"dl"});
                closeWithin("dd", new String[] {"dl"});
            }
        }

        /** Closes the innermost open element of that name if no boundary element lies above it. */
        private void closeWithin(String name, String[] boundaries) {
            // Scans from the top: reaching the name first pops it and all above it; reaching a
            // boundary first leaves the stack as it is.
            for (int i = stack.size() - 1; i >= 0; i--) {
                String open = ((String[]) stack.get(i))[0];
                if (open.equals(name)) {
                    while (stack.size() > i) {
                        pop();
                    }
                    return;
                }
                for (int b = 0; b < boundaries.length; b++) {
                    if (open.equals(boundaries[b])) {
                        return;
                    }
                }
            }
        }

        /** True when an element of that name is open above the innermost boundary element. */
        private boolean openWithin(String name, String boundary) {
            // A null boundary searches the whole stack.
            for (int i = stack.size() - 1; i >= 0; i--) {
                String open = ((String[]) stack.get(i))[0];
                if (open.equals(name)) {
                    return true;
                }
                if (boundary != null && open.equals(boundary)) {
                    return false;
                }
            }
            return false;
        }

        /**
         * Innermost position of that name, or -1.
         */
        private int indexOf(String name) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (((String[]) stack.get(i))[0].equals(name)) {
                    return i;
                }
            }
            return -1;
        }

        private String currentName() {
            return stack.isEmpty() ? null : ((String[]) stack.get(stack.size() - 1))[0];
        }

        private void push(String name, String tag, boolean breakAfter) {
            // Stack entries are {name, start tag text, "after" or ""}.
            stack.add(new String[] {name, tag, breakAfter ? "after" : ""});
        }

        /** Opens an element the document left out (a table around cells, a list around items). */
        private void open(String name) {
            // An implied element gets a bare start tag with no attributes.
            String tag = "<" + name + ">";
            out.append(tag);
            push(name, tag, false);
        }

        private void pop() {
            String[] top = (String[]) stack.remove(stack.size() - 1);
            // The close tag uses the output name, so a "center" entry closes with "</div>"; the
            // break-after fires after that close tag, so the element ends its run.
            out.append("</").append(outputName(top[0])).append('>');
            if ("after".equals(top[2])) {
                pageBreak();
            }
        }

        /** Ends the current page run, if it shows anything; the open elements carry on in the next. */
        private void pageBreak() {
            // A break before anything shown is ignored, so no leading empty run is made.
            if (!hasContent) {
                return;
            }
            // Closes the open elements innermost first, then reopens them outermost first in the
            // new run with their start tags as written, so a table cut by a break keeps its
            // attributes.
            for (int i = stack.size() - 1; i >= 0; i--) {
                out.append("</").append(outputName(((String[]) stack.get(i))[0])).append('>');
            }
            pages.add(out.toString());
            out = new StringBuffer();
            hasContent = false;
            for (int i = 0; i < stack.size(); i++) {
                out.append(((String[]) stack.get(i))[1]);
            }
        }

        private void finishPage() {
            // The last run is kept if it shows something, or if no run exists yet, so pages is
            // never empty.
            if (hasContent || pages.isEmpty()) {
                pages.add(out.toString());
            }
        }

        private void bodyBackground(Map attrs) {
            // bgcolor is the default; each background match in the effective style overrides it,
            // and the last match wins. A colour decodeColor rejects leaves no background.
            String color = (String) attrs.get("bgcolor");
            Matcher m = BACKGROUND.matcher(effectiveStyle("body", attrs));
            while (m.find()) {
                color = m.group(1);
            }
            if (color != null) {
                try {
                    background = Markup.decodeColor(decode(color).trim());
                } catch (RuntimeException e) {
                    background = null;
                }
            }
        }

        private void link(Map attrs) {
            String href = (String) attrs.get("href");
            if (href == null) {
                return;
            }
            // With links turned off the anchor stays but loses its href.
            if (!externalLinks) {
                attrs.remove("href");
                return;
            }
            String h = decode(href).trim();
            // Fragment links stay as written; javascript: links lose their href.
            if (h.startsWith("#") || h.toLowerCase(Locale.ENGLISH).startsWith("javascript:")) {
                if (!h.startsWith("#")) {
                    attrs.remove("href");
                }
                return;
            }
            try {
                // The value is decoded before resolving and escaped again after, so it keeps the
                // entity-encoded form the other attribute values have.
                attrs.put("href", escape(base != null ? new URL(base, h).toString() : new URL(h).toString()));
            } catch (MalformedURLException e) {
                // left as written
            }
        }

        private void image(Map attrs) {
            String src = (String) attrs.get("src");
            if (src != null) {
                String s = decode(src).trim();
                // Data URLs are left unchanged.
                if (!s.startsWith("data:")) {
                    try {
                        attrs.put("src", escape(base != null ? new URL(base, s).toString() : new URL(s).toString()));
                    } catch (MalformedURLException e) {
                        // left as written; the image provider shows a placeholder
                    }
                }
            }
            scaleLength(attrs, "width");
            scaleLength(attrs, "height");
        }

        private void scaleLength(Map attrs, String name) {
            String v = (String) attrs.get(name);
            if (v == null) {
                return;
            }
            Matcher m = LENGTH.matcher(decode(v));
            if (m.matches()) {
                // width="200" at scale 0.5 gives "100"; "150px" at 1.5 gives "225". A percent
                // value is kept as written; any other value, such as "auto" or "10em", is removed.
                double d = Double.parseDouble(m.group(1)) * scale;
                attrs.put(name, String.valueOf((int) Math.round(d)));
            } else if (v.indexOf('%') < 0) {
                attrs.remove(name);
            }
        }
    }

    private static String outputName(String name) {
        // Only the name before the first space is used, e.g. "div align=\"center\"" gives "div".
        String renamed = (String) RENAMED.get(name);
        if (renamed == null) {
            return name;
        }
        int space = renamed.indexOf(' ');
        return space < 0 ? renamed : renamed.substring(0, space);
    }

    private static String startTagText(String name, Map attrs) {
        StringBuffer sb = new StringBuffer("<");
        String renamed = (String) RENAMED.get(name);
        sb.append(renamed != null ? renamed : name);
        for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String attr = (String) e.getKey();
            // Attributes fixed by the rename win: a center tag's own align is skipped, and it
            // keeps align="center".
            if (renamed != null && renamed.indexOf(' ' + attr + '=') >= 0) {
                continue;
            }
            sb.append(' ').append(attr).append("=\"").append(attributeValue((String) e.getValue())).append('"');
        }
        sb.append('>');
        return sb.toString();
    }

    /**
     * Names are lower-cased and the first occurrence wins; quotes are stripped but entities stay
     * encoded as written.
     */
    private static Map attributes(String text) {
        Map attrs = new LinkedHashMap();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String name = m.group(1).toLowerCase(Locale.ENGLISH);
            String value = m.group(2);
            if (value == null) {
                value = name;
            } else if (value.startsWith("\"") || value.startsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            if (!attrs.containsKey(name)) {
                attrs.put(name, value);
            }
        }
        return attrs;
    }

    /** An attribute value as written, made safe inside double quotes. */
    private static String attributeValue(String v) {
        // Existing entities are kept; a bare '&' becomes &amp;, and '<' and '"' are escaped; '>'
        // and "'" pass through.
        StringBuffer sb = new StringBuffer(v.length() + 8);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '&') {
                Matcher m = ENTITY.matcher(v);
                if (m.find(i) && m.start() == i) {
                    sb.append(m.group());
                    i = m.end() - 1;
                } else {
                    sb.append("&amp;");
                }
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '"') {
                sb.append("&quot;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Text as written, with the ampersands and angle brackets that are not markup escaped. White
     * space right after an entity is written as a character reference, since HTMLWorker's parser
     * drops it otherwise.
     */
    private static String escapeText(String s, boolean preformatted) {
        // afterEntity is true after any character written as a reference ('&', '<', '>') and false
        // after a plain one, so "a &amp; b" becomes "a &amp;&#32;b".
        StringBuffer sb = new StringBuffer(s.length() + 16);
        boolean afterEntity = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (afterEntity && Character.isWhitespace(c)) {
                if (preformatted) {
                    // In preformatted text each white space character becomes its own reference,
                    // and afterEntity stays true, so "&amp;  x" gives two &#32; before x.
                    sb.append("&#").append((int) c).append(';');
                } else {
                    // one space stands for the run
                    sb.append("&#32;");
                    while (i + 1 < s.length() && Character.isWhitespace(s.charAt(i + 1))) {
                        i++;
                    }
                }
                continue;
            }
            afterEntity = true;
            if (c == '&') {
                Matcher m = ENTITY.matcher(s);
                if (m.find(i) && m.start() == i) {
                    sb.append(m.group());
                    i = m.end() - 1;
                } else {
                    sb.append("&amp;");
                }
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else {
                sb.append(c);
                afterEntity = false;
            }
        }
        return sb.toString();
    }

    /** Plain text as HTML. */
    static String escape(String s) {
        // Quotes are escaped too, so the result also works inside a double-quoted attribute.
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** An attribute value with the common entities decoded. */
    static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
