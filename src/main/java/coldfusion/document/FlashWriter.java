package coldfusion.document;

import coldfusion.document.spi.DocumentWriter;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.pdf.FontMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * The writer of the Flash formats (presentation slides, FlashPaper documents). The outside Flash
 * renderer can't be had, so this plain stand-in writes a one-frame movie of the slide's size that
 * shows the text of the laid-out content in a text field (device font) inside the slide's margins.
 * The text is also kept as the slide's search text.
 */
public class FlashWriter implements DocumentWriter {

    private static final int TWIPS = 20;

    private final OutputStream out;
    private final String format;
    private final StringBuffer text = new StringBuffer();
    private int pageNumber;
    private int sectionStartPage = 1;
    // the slide and the text area inside its margins, in pixels: width, height, left, top, right, bottom
    private float[] area;

    public FlashWriter(OutputStream out, String format) {
        this.out = out;
        this.format = format;
    }

    public void startSection(Document document, DocumentSection section, boolean decorate) {
        pageNumber++;
        sectionStartPage = pageNumber;
        if (area == null) {
            float w = document.getPageSize().getWidth(), h = document.getPageSize().getHeight();
            area = new float[] {w, h, document.leftMargin(), document.topMargin(), w - document.rightMargin(), h - document.bottomMargin()};
        }
    }

    public void add(Element element) {
        for (Iterator it = element.getChunks().iterator(); it.hasNext();) {
            String s = ((Chunk) it.next()).getContent();
            if (s != null && s.trim().length() > 0) {
                if (text.length() > 0 && !Character.isWhitespace(text.charAt(text.length() - 1))) {
                    text.append(' ');
                }
                text.append(s.trim());
            }
        }
        text.append('\n');
    }

    public void newPage() {
        pageNumber++;
    }

    public int getPageNumber() {
        return Math.max(pageNumber, 1);
    }

    public int getSectionStartPage() {
        return sectionStartPage;
    }

    public FontMapper getFontMapper() {
        return null;
    }

    public void endSection() {
        text.append('\n');
    }

    /** The text of the content written so far. */
    public String getTextContent() throws DocumentException {
        return text.toString().trim();
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /** Writes the movie: background, a device font, the text field placed on the stage, one frame. */
    public void close() throws DocumentException {
        float[] a = area != null ? area : new float[] {720, 540, 0, 0, 720, 540};
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        tag(tags, 9, new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff}); // SetBackgroundColor
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        byte[] fontName = "_sans".getBytes(StandardCharsets.US_ASCII);
        u16(t, 1);
        t.write(0x04); // wide codes
        t.write(0);
        t.write(fontName.length);
        t.write(fontName, 0, fontName.length);
        u16(t, 0); // no glyphs: the player's own font
        u16(t, 2); // code table offset
        tag(tags, 48, t.toByteArray()); // DefineFont2
        t.reset();
        u16(t, 2);
        rect(t, (int) (a[2] * TWIPS), (int) (a[4] * TWIPS), (int) (a[3] * TWIPS), (int) (a[5] * TWIPS));
        t.write(0x80 | 0x40 | 0x20 | 0x08 | 0x04 | 0x01); // text, word wrap, multiline, read-only, color, font
        t.write(0);
        u16(t, 1);
        u16(t, 18 * TWIPS);
        t.write(0);
        t.write(0);
        t.write(0);
        t.write(0xff);
        t.write(0); // no variable name
        byte[] s = getTextContent().replace("\n", "\r").getBytes(StandardCharsets.UTF_8);
        t.write(s, 0, s.length);
        t.write(0);
        tag(tags, 37, t.toByteArray()); // DefineEditText
        tag(tags, 26, new byte[] {0x02, 1, 0, 2, 0}); // PlaceObject2: character 2 at depth 1
        tag(tags, 1, new byte[0]); // ShowFrame
        tag(tags, 0, new byte[0]); // End

        ByteArrayOutputStream head = new ByteArrayOutputStream();
        rect(head, 0, (int) (a[0] * TWIPS), 0, (int) (a[1] * TWIPS));
        head.write(0);
        head.write(12); // 12 frames a second
        u16(head, 1);
        int length = 8 + head.size() + tags.size();
        try {
            out.write(new byte[] {'F', 'W', 'S', 8, (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
            head.writeTo(out);
            tags.writeTo(out);
            out.close();
        } catch (IOException e) {
            throw new ExceptionConverter(e);
        }
    }

    private static void u16(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
    }

    private static void tag(ByteArrayOutputStream b, int code, byte[] body) {
        if (body.length < 0x3f) {
            u16(b, code << 6 | body.length);
        } else {
            u16(b, code << 6 | 0x3f);
            u16(b, body.length);
            u16(b, body.length >> 16);
        }
        b.write(body, 0, body.length);
    }

    /** A RECT: the bit count, then the four values with that many bits each, padded to a byte. */
    private static void rect(ByteArrayOutputStream b, int xMin, int xMax, int yMin, int yMax) {
        int[] v = {xMin, xMax, yMin, yMax};
        int n = 1;
        for (int i = 0; i < 4; i++) {
            n = Math.max(n, 33 - Integer.numberOfLeadingZeros(Math.abs(v[i])));
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 4; i >= 0; i--) {
            sb.append((n >> i) & 1);
        }
        for (int i = 0; i < 4; i++) {
            for (int j = n - 1; j >= 0; j--) {
                sb.append((v[i] >> j) & 1);
            }
        }
        while (sb.length() % 8 != 0) {
            sb.append('0');
        }
        for (int i = 0; i < sb.length(); i += 8) {
            b.write(Integer.parseInt(sb.substring(i, i + 8), 2));
        }
    }
}
