// Stand-in for the PDF toolkit API (not available from a registry): lays out rich text (XHTML body with b, i, font, span, p, br and CSS font/color/text-align) into a form XObject, with the standard fonts or, for other characters, a font of the font set.
package com.adobe.internal.pdftoolkit.services.rcg;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFFontException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectForm;
import com.adobe.internal.pdftoolkit.services.xobjhandler.XObjectUseOptions;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the whole stream as text in the platform default charset and parses it with SAX into
 * paragraphs of styled runs, falling back to stripped plain text when the markup is not
 * well-formed. It then wraps the words into lines, choosing a standard font per word or a font-set
 * font when the standard one cannot encode it. With ShrinkToFit, each pass multiplies the scale by
 * at most 0.95 until the text fits the box or the scale drops to 0.02 or below. Finally it draws
 * each line into a Flate-compressed form XObject.
 */
public final class RichTextContentGenerator {

    private RichTextContentGenerator() {
    }

    /**
     * The text laid out in a form of the document. The form is as wide as its widest line; its
     * height is the box height when a vertical alignment is set (the text placed in it), else
     * the text's.
     */
    public static PDFXObjectForm generateXObject(PDFDocument doc, InputStream richText, PDFFontSet fontSet,
            RCGOptions options, XObjectUseOptions use)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFFontException, PDFInvalidParameterException {
        PDDocument pd = doc.getPDDocument();
        byte[] bytes;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = richText.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            bytes = out.toByteArray();
        } catch (IOException e) {
            throw new PDFIOException("The rich text could not be read: " + e.getMessage(), e);
        }
        Style base = new Style().with(options.defaultStyle);
        List<Para> paras = parse(new String(bytes, Charset.defaultCharset()), base);
        Fonts fonts = new Fonts(pd, fontSet);
        try {
            double scale = 1;
            Layout layout = layout(paras, scale, options, fonts);
            while (options.overflow == RCGOverflowMode.ShrinkToFit && scale > 0.02
                    && (layout.height > options.height || layout.width > options.width)) {
                scale *= Math.min(0.95, Math.min(options.height / layout.height, options.width / Math.max(layout.width, 1)));
                layout = layout(paras, scale, options, fonts);
            }
            return new PDFXObjectForm(render(pd, layout, options));
        } catch (IOException e) {
            throw new PDFIOException("The text could not be laid out: " + e.getMessage(), e);
        }
    }

    // ---- parsing

    private static final class Style {
        String family = "Helvetica";
        double size = 12;
        boolean bold;
        boolean italic;
        Color color = Color.BLACK;
        String align = "left";

        Style copy() {
            Style s = new Style();
            s.family = family;
            s.size = size;
            s.bold = bold;
            s.italic = italic;
            s.color = color;
            s.align = align;
            return s;
        }

        /** This style with the CSS declarations applied. */
        Style with(String css) {
            Style s = copy();
            if (css == null) {
                return s;
            }
            for (String decl : css.split(";")) {
                int colon = decl.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String prop = decl.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = decl.substring(colon + 1).trim();
                if (prop.equals("font")) {
                    Matcher m = Pattern.compile("'[^']*'|\"[^\"]*\"|[^\\s,]+").matcher(value);
                    while (m.find()) {
                        String tok = m.group();
                        String low = tok.toLowerCase(Locale.ROOT);
                        if (low.equals("bold") || low.matches("[6-9]00")) {
                            s.bold = true;
                        } else if (low.equals("italic") || low.equals("oblique")) {
                            s.italic = true;
                        } else if (low.equals("normal")) {
                            continue;
                        } else if (Character.isDigit(low.charAt(0)) || low.startsWith(".")) {
                            double size = size(low, s.size);
                            if (size > 0) {
                                s.size = size;
                            }
                        } else {
                            s.family = tok.replaceAll("['\"]", "");
                        }
                    }
                } else if (prop.equals("font-family")) {
                    s.family = value.split(",")[0].replaceAll("['\"]", "").trim();
                } else if (prop.equals("font-size")) {
                    double size = size(value.toLowerCase(Locale.ROOT), s.size);
                    if (size > 0) {
                        s.size = size;
                    }
                } else if (prop.equals("font-weight")) {
                    s.bold = value.equalsIgnoreCase("bold") || value.matches("[6-9]00");
                } else if (prop.equals("font-style")) {
                    s.italic = value.equalsIgnoreCase("italic") || value.equalsIgnoreCase("oblique");
                } else if (prop.equals("color")) {
                    Color c = color(value);
                    if (c != null) {
                        s.color = c;
                    }
                } else if (prop.equals("text-align")) {
                    s.align = value.toLowerCase(Locale.ROOT);
                }
            }
            return s;
        }
    }

    private static double size(String v, double current) {
        Matcher m = Pattern.compile("([0-9]*\\.?[0-9]+)\\s*(pt|px|em|%)?").matcher(v.trim());
        if (!m.matches()) {
            return -1;
        }
        double n = Double.parseDouble(m.group(1));
        String unit = m.group(2);
        if ("px".equals(unit)) {
            return n * 0.75;
        } else if ("em".equals(unit)) {
            return n * current;
        } else if ("%".equals(unit)) {
            return n * current / 100;
        }
        return n;
    }

    private static final Map<String, Color> COLORS = new HashMap<String, Color>();
    static {
        String[] names = {"black", "000000", "white", "ffffff", "red", "ff0000", "green", "008000", "blue", "0000ff",
            "gray", "808080", "grey", "808080", "yellow", "ffff00", "orange", "ffa500", "purple", "800080",
            "silver", "c0c0c0", "maroon", "800000", "navy", "000080", "teal", "008080", "olive", "808000",
            "lime", "00ff00", "aqua", "00ffff", "fuchsia", "ff00ff"};
        for (int i = 0; i < names.length; i += 2) {
            COLORS.put(names[i], new Color(Integer.parseInt(names[i + 1], 16)));
        }
    }

    private static Color color(String v) {
        String c = v.trim().toLowerCase(Locale.ROOT);
        try {
            if (c.startsWith("#") && c.length() == 4) {
                c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
            }
            if (c.startsWith("#") && c.length() == 7) {
                return new Color(Integer.parseInt(c.substring(1), 16));
            }
            Matcher m = Pattern.compile("rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)").matcher(c);
            if (m.matches()) {
                return new Color(Math.min(255, Integer.parseInt(m.group(1))), Math.min(255, Integer.parseInt(m.group(2))),
                        Math.min(255, Integer.parseInt(m.group(3))));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return COLORS.get(c);
    }

    private static final class Run {
        final String text;
        final Style style;

        Run(String text, Style style) {
            this.text = text;
            this.style = style;
        }
    }

    private static final class Para {
        final List<Run> runs = new ArrayList<Run>();
        String align;
        Style style;
    }

    private static List<Para> parse(String text, Style base) {
        final List<Para> paras = new ArrayList<Para>();
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final LinkedList<Style> stack = new LinkedList<Style>();
            stack.push(base);
            final Para[] current = {newPara(paras, base)};
            f.newSAXParser().parse(new InputSource(new java.io.StringReader(text.replace("&nbsp;", "&#160;"))), new DefaultHandler() {
                public void startElement(String uri, String local, String qName, Attributes atts) {
                    String tag = qName.toLowerCase(Locale.ROOT);
                    Style s = stack.peek().copy();
                    if (tag.equals("b") || tag.equals("strong")) {
                        s.bold = true;
                    } else if (tag.equals("i") || tag.equals("em")) {
                        s.italic = true;
                    } else if (tag.equals("font")) {
                        if (atts.getValue("face") != null) {
                            s.family = atts.getValue("face").split(",")[0].trim();
                        }
                        if (atts.getValue("color") != null && color(atts.getValue("color")) != null) {
                            s.color = color(atts.getValue("color"));
                        }
                        String size = atts.getValue("size");
                        if (size != null && size.trim().matches("[0-9]+")) {
                            int n = Integer.parseInt(size.trim());
                            double[] html = {8, 10, 12, 14, 18, 24, 36};
                            s.size = n >= 1 && n <= 7 ? html[n - 1] : n;
                        }
                    }
                    if (atts.getValue("align") != null) {
                        s.align = atts.getValue("align").toLowerCase(Locale.ROOT);
                    }
                    s = s.with(atts.getValue("style"));
                    stack.push(s);
                    if (tag.equals("p") || tag.equals("div") || tag.equals("br")) {
                        if (!current[0].runs.isEmpty() || tag.equals("br")) {
                            current[0] = newPara(paras, s);
                        } else {
                            current[0].align = s.align;
                            current[0].style = s;
                        }
                    }
                }

                public void endElement(String uri, String local, String qName) {
                    stack.pop();
                    String tag = qName.toLowerCase(Locale.ROOT);
                    if ((tag.equals("p") || tag.equals("div")) && !current[0].runs.isEmpty()) {
                        current[0] = newPara(paras, stack.peek());
                    }
                }

                public void characters(char[] ch, int start, int length) {
                    String t = new String(ch, start, length).replaceAll("[\\s&&[^\\u00a0]]+", " ");
                    if (t.length() > 0) {
                        current[0].runs.add(new Run(t, stack.peek()));
                    }
                }
            });
        } catch (Exception e) {
            // not well-formed: lay out the text without its markup
            paras.clear();
            String plain = text.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("<[^>]*>", "")
                    .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", "\u00a0").replace("&amp;", "&");
            for (String line : plain.split("\n")) {
                Para p = newPara(paras, base);
                String t = line.replaceAll("\\s+", " ").trim();
                if (t.length() > 0) {
                    p.runs.add(new Run(t, base));
                }
            }
        }
        while (!paras.isEmpty() && paras.get(paras.size() - 1).runs.isEmpty()) {
            paras.remove(paras.size() - 1);
        }
        return paras;
    }

    private static Para newPara(List<Para> paras, Style s) {
        Para p = new Para();
        p.align = s.align;
        p.style = s;
        paras.add(p);
        return p;
    }

    // ---- fonts

    private static final class Fonts {
        private final PDDocument doc;
        private final PDFFontSet fontSet;
        private final Map<String, PDFont> loaded = new HashMap<String, PDFont>();

        Fonts(PDDocument doc, PDFFontSet fontSet) {
            this.doc = doc;
            this.fontSet = fontSet;
        }

        PDFont font(Style s, String text) throws IOException, PDFFontException {
            PDFont std = standard(s);
            if (encodes(std, text)) {
                return std;
            }
            File file = fontSet == null ? null : fontSet.findFont(s.family, text);
            if (file == null) {
                throw new PDFFontException("No font of the font set can show the text: " + text);
            }
            PDFont f = loaded.get(file.getPath());
            if (f == null) {
                f = PDType0Font.load(doc, file);
                loaded.put(file.getPath(), f);
            }
            return f;
        }

        private static boolean encodes(PDFont font, String text) {
            try {
                font.encode(text);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            } catch (IOException e) {
                return false;
            }
        }

        private static PDFont standard(Style s) {
            String f = s.family.toLowerCase(Locale.ROOT);
            if (f.contains("courier") || f.contains("mono")) {
                return s.bold ? (s.italic ? PDType1Font.COURIER_BOLD_OBLIQUE : PDType1Font.COURIER_BOLD)
                        : (s.italic ? PDType1Font.COURIER_OBLIQUE : PDType1Font.COURIER);
            }
            if (f.contains("times") || f.contains("georgia") || (f.contains("serif") && !f.contains("sans"))) {
                return s.bold ? (s.italic ? PDType1Font.TIMES_BOLD_ITALIC : PDType1Font.TIMES_BOLD)
                        : (s.italic ? PDType1Font.TIMES_ITALIC : PDType1Font.TIMES_ROMAN);
            }
            return s.bold ? (s.italic ? PDType1Font.HELVETICA_BOLD_OBLIQUE : PDType1Font.HELVETICA_BOLD)
                    : (s.italic ? PDType1Font.HELVETICA_OBLIQUE : PDType1Font.HELVETICA);
        }
    }

    // ---- layout

    private static final class Piece {
        final String text;
        final PDFont font;
        final float size;
        final Color color;
        double x;

        Piece(String text, PDFont font, float size, Color color) {
            this.text = text;
            this.font = font;
            this.size = size;
            this.color = color;
        }

        double width() throws IOException {
            return font.getStringWidth(text) / 1000.0 * size;
        }
    }

    private static final class Line {
        final List<Piece> pieces = new ArrayList<Piece>();
        double width;
        double size;
        String align;
    }

    private static final class Layout {
        final List<Line> lines = new ArrayList<Line>();
        double width;
        double height;
    }

    private static Layout layout(List<Para> paras, double scale, RCGOptions options, Fonts fonts) throws IOException, PDFFontException {
        Layout layout = new Layout();
        double max = options.width > 0 ? options.width : Double.MAX_VALUE;
        for (Para para : paras) {
            Line line = newLine(layout, para, scale);
            for (Run run : para.runs) {
                float size = (float) (run.style.size * scale);
                for (String word : run.text.split("(?<= )")) {
                    Piece p = new Piece(word, fonts.font(run.style, word), size, run.style.color);
                    double w = p.width();
                    double fit = new Piece(word.replaceAll(" +$", ""), p.font, size, p.color).width();
                    if (line.width + fit > max && !line.pieces.isEmpty()) {
                        line = newLine(layout, para, scale);
                        if (word.trim().isEmpty()) {
                            continue;
                        }
                    }
                    if (fit > max && options.wrap == RCGWrapOption.Emergency) {
                        // the word alone is too wide: break it between characters
                        StringBuilder part = new StringBuilder();
                        for (int i = 0; i < word.length(); ) {
                            int cp = word.codePointAt(i);
                            String next = part.toString() + new String(Character.toChars(cp));
                            if (part.length() > 0 && new Piece(next, p.font, size, p.color).width() > max) {
                                add(line, new Piece(part.toString(), p.font, size, p.color));
                                line = newLine(layout, para, scale);
                                part.setLength(0);
                            }
                            part.appendCodePoint(cp);
                            i += Character.charCount(cp);
                        }
                        add(line, new Piece(part.toString(), p.font, size, p.color));
                    } else {
                        p.x = line.width;
                        line.pieces.add(p);
                        line.width += w;
                        line.size = Math.max(line.size, size);
                    }
                }
            }
        }
        for (Line line : layout.lines) {
            if (!line.pieces.isEmpty()) {
                Piece last = line.pieces.get(line.pieces.size() - 1);
                line.width = last.x + new Piece(last.text.replaceAll(" +$", ""), last.font, last.size, last.color).width();
            }
            layout.width = Math.max(layout.width, line.width);
            layout.height += line.size * 1.2;
        }
        return layout;
    }

    private static void add(Line line, Piece p) throws IOException {
        p.x = line.width;
        line.pieces.add(p);
        line.width += p.width();
        line.size = Math.max(line.size, p.size);
    }

    private static Line newLine(Layout layout, Para para, double scale) {
        Line line = new Line();
        line.size = para.style.size * scale;
        line.align = para.align;
        layout.lines.add(line);
        return line;
    }

    private static PDFormXObject render(PDDocument doc, Layout layout, RCGOptions options) throws IOException {
        double width = Math.max(1, layout.width);
        double height = Math.max(1, layout.height);
        double top = height;
        if (options.verticalAlignment == RCGAlignment.Middle && options.height > height) {
            height = options.height;
            top = height - (height - layout.height) / 2;
        }
        PDFormXObject form = new PDFormXObject(doc);
        form.setBBox(new PDRectangle((float) width, (float) height));
        form.setResources(new PDResources());
        PDPageContentStream cs = new PDPageContentStream(doc, form, form.getStream().createOutputStream(COSName.FLATE_DECODE));
        try {
            double y = top;
            for (Line line : layout.lines) {
                double baseline = y - line.size;
                double shift = "center".equals(line.align) ? (width - line.width) / 2
                        : ("right".equals(line.align) ? width - line.width : 0);
                for (Piece p : line.pieces) {
                    if (p.text.trim().isEmpty()) {
                        continue;
                    }
                    cs.beginText();
                    cs.setFont(p.font, p.size);
                    cs.setNonStrokingColor(p.color);
                    cs.newLineAtOffset((float) (shift + p.x), (float) baseline);
                    cs.showText(p.text);
                    cs.endText();
                }
                y -= line.size * 1.2;
            }
        } finally {
            cs.close();
        }
        return form;
    }
}
