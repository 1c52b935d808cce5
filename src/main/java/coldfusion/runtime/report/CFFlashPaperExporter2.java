/*
 * Turns a filled report into an uncompressed SWF movie. exportReport picks the output and calls
 * write, which draws each page of the range into an ARGB image with the JasperReports Graphics2D
 * exporter. For each page, write adds a bitmap tag, a shape tag that fills a page-sized rectangle
 * with that bitmap, and a place tag to an in-memory Swf. writeTo then puts the header in front of
 * those tags. The header carries the total length and frame count, so nothing reaches the output
 * stream until every page is drawn. Bits packs the bit fields of rectangles, matrices and shape
 * records.
 */
package coldfusion.runtime.report;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.export.JRExportProgressMonitor;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporterParameter;

/**
 * The flashpaper format: a Flash movie (SWF) with one frame per report page. Each page is drawn
 * by the JasperReports Graphics2D exporter and placed as a bitmap; the movie shows the pages in
 * turn, one a second, and stops at the last.
 */
public class CFFlashPaperExporter2 extends JRAbstractExporter {

    /** Pixels of the page bitmaps per report unit (point). */
    private static final float ZOOM = 1.5f;
    /**
     * Report units (points) times 20 give twips, the unit of the shape and header rectangles.
     */
    private static final int TWIPS = 20;

    /**
     * The progress monitor parameter may be absent, and write then skips its callbacks; setInput
     * loads the jasperPrint that write reads.
     */
    public void exportReport() throws JRException {
        JRExportProgressMonitor progressMonitor = (JRExportProgressMonitor) parameters.get(JRExporterParameter.PROGRESS_MONITOR);
        setOffset();
        try {
            setExportContext();
            setInput();
            if (!isModeBatch) {
                setPageRange();
            }
            // Output comes from a stream if one is given, else a File, else a file name; only a
            // stream opened here is closed here.
            OutputStream os = (OutputStream) parameters.get(JRExporterParameter.OUTPUT_STREAM);
            boolean close = false;
            if (os == null) {
                File file = (File) parameters.get(JRExporterParameter.OUTPUT_FILE);
                if (file == null) {
                    String name = (String) parameters.get(JRExporterParameter.OUTPUT_FILE_NAME);
                    if (name == null) {
                        throw new JRException("No output specified for the exporter.");
                    }
                    file = new File(name);
                }
                os = new FileOutputStream(file);
                close = true;
            }
            try {
                write(os, progressMonitor);
            } finally {
                if (close) {
                    os.close();
                }
            }
        } catch (IOException e) {
            // Only I/O failures are wrapped; a JRException from the page painter passes through
            // unchanged, and resetExportContext runs either way.
            throw new JRException("Error writing the flashpaper output: " + e.getMessage(), e);
        } finally {
            resetExportContext();
        }
    }

    private void write(OutputStream os, JRExportProgressMonitor progressMonitor) throws JRException, IOException {
        int width = Math.max(1, jasperPrint.getPageWidth());
        int height = Math.max(1, jasperPrint.getPageHeight());
        List pages = jasperPrint.getPages();
        // With 5 pages, startPageIndex 1 and endPageIndex 3, first is 1, last is 3 and frames is
        // 3; with no pages last is -1, so the loop is skipped, yet frames stays 1.
        int first = pages == null || pages.isEmpty() ? 0 : Math.max(0, startPageIndex);
        int last = pages == null || pages.isEmpty() ? -1 : Math.min(pages.size() - 1, endPageIndex);
        int frames = Math.max(1, last - first + 1);

        Swf swf = new Swf();
        swf.tag(9, new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff });
        // A 612-point page width at ZOOM 1.5 gives a 918-pixel bitmap, which shape scales back to
        // 12240 twips.
        int pw = Math.round(width * ZOOM);
        int ph = Math.round(height * ZOOM);
        for (int i = first; i <= last; i++) {
            BufferedImage image = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            try {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, pw, ph);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                JRGraphics2DExporter painter = new JRGraphics2DExporter();
                painter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
                painter.setParameter(JRGraphics2DExporterParameter.GRAPHICS_2D, g);
                painter.setParameter(JRGraphics2DExporterParameter.ZOOM_RATIO, new Float(ZOOM));
                painter.setParameter(JRExporterParameter.PAGE_INDEX, Integer.valueOf(i));
                painter.exportReport();
            } finally {
                g.dispose();
            }
            // Frame 0 uses bitmap id 1 and shape id 2, frame 1 uses 3 and 4, so ids of different
            // pages never collide.
            int frame = i - first;
            int bitmapId = 1 + 2 * frame;
            int shapeId = bitmapId + 1;
            swf.bitmap(bitmapId, image);
            swf.shape(shapeId, bitmapId, pw, ph, width * TWIPS, height * TWIPS);
            // Every page goes to the same depth, so after the first frame each place replaces the
            // previous page instead of stacking on it.
            swf.place(shapeId, frame > 0);
            // The stop action sits in the last page's frame, so playback halts there instead of
            // looping back to page one.
            if (i == last) {
                swf.stop();
            }
            swf.tag(1, new byte[0]);
            if (progressMonitor != null) {
                progressMonitor.afterPageExport();
            }
        }
        // An empty report still gets one frame with a stop, matching the frame count of 1 declared
        // in the header.
        if (last < first) {
            swf.stop();
            swf.tag(1, new byte[0]);
        }
        // The header is written last because it needs the byte length of every tag and the frame
        // count.
        swf.tag(0, new byte[0]);
        swf.writeTo(os, width * TWIPS, height * TWIPS, frames);
    }

    /** The tags of a movie and the bits of one tag body. */
    private static class Swf {
        private final ByteArrayOutputStream tags = new ByteArrayOutputStream();

        void tag(int code, byte[] body) {
            // Bodies shorter than 0x3f bytes pack the length into the 16-bit header (code 26 with
            // 5 bytes gives 26*64+5 = 0x685, written 0x85 0x06); codes 36 and 2 always take the
            // long form with a 32-bit length.
            if (body.length < 0x3f && code != 36 && code != 2) {
                int h = (code << 6) | body.length;
                tags.write(h & 0xff);
                tags.write(h >>> 8);
            } else {
                int h = (code << 6) | 0x3f;
                tags.write(h & 0xff);
                tags.write(h >>> 8);
                u32(tags, body.length);
            }
            tags.write(body, 0, body.length);
        }

        /** DefineBitsLossless2: the image as 32-bit ARGB, deflated. */
        void bitmap(int id, BufferedImage image) throws IOException {
            int w = image.getWidth();
            int h = image.getHeight();
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            Deflater deflater = new Deflater(Deflater.BEST_SPEED);
            DeflaterOutputStream z = new DeflaterOutputStream(pixels, deflater);
            int[] row = new int[w];
            byte[] out = new byte[w * 4];
            for (int y = 0; y < h; y++) {
                image.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) {
                    int p = row[x];
                    int a = p >>> 24;
                    // premultiplied by alpha, as the format asks
                    out[4 * x] = (byte) a;
                    // A pixel with alpha 128 and red 255 stores red as 255*128/255 = 128; fully
                    // opaque pixels keep their colour.
                    out[4 * x + 1] = (byte) (((p >> 16) & 0xff) * a / 255);
                    out[4 * x + 2] = (byte) (((p >> 8) & 0xff) * a / 255);
                    out[4 * x + 3] = (byte) ((p & 0xff) * a / 255);
                }
                z.write(out);
            }
            // Closing the stream finishes the deflate data before pixels is read; a Deflater
            // handed to DeflaterOutputStream is not ended by close, so end frees it here.
            z.close();
            deflater.end();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            u16(body, id);
            body.write(5);
            u16(body, w);
            u16(body, h);
            byte[] data = pixels.toByteArray();
            body.write(data, 0, data.length);
            tag(36, body.toByteArray());
        }

        /** DefineShape: a rectangle of w x h twips filled with the bitmap of pw x ph pixels. */
        void shape(int id, int bitmapId, int pw, int ph, int w, int h) {
            Bits b = new Bits();
            b.u16(id);
            b.rect(0, w, 0, h);
            b.u8(1);                      // one fill style
            b.u8(0x41);                   // clipped bitmap fill
            b.u16(bitmapId);
            // the bitmap matrix: pixels to twips
            int sx = Math.round((float) w / pw * 65536f);
            int sy = Math.round((float) h / ph * 65536f);
            b.bit(1);
            int n = Math.max(Bits.signedBits(sx), Bits.signedBits(sy));
            b.ub(n, 5);
            b.sb(sx, n);
            b.sb(sy, n);
            b.bit(0);                     // no rotation
            b.ub(0, 5);                   // no translation
            b.align();
            b.u8(0);                      // no line styles
            b.ub(1, 4);                   // fill bits
            b.ub(0, 4);                   // line bits
            // move to 0,0 with fill style 1 on the right side
            b.bit(0);
            b.bit(0);
            b.bit(0);
            b.bit(1);
            b.bit(0);
            b.bit(1);
            b.ub(1, 5);
            b.sb(0, 1);
            b.sb(0, 1);
            b.ub(1, 1);
            // The four straight edges trace the rectangle from the origin along the top, down the
            // right side, back along the bottom and up to the start.
            edge(b, w, 0);
            edge(b, 0, h);
            edge(b, -w, 0);
            edge(b, 0, -h);
            // A non-edge record with all five flag bits clear ends the shape records.
            b.bit(0);
            b.ub(0, 5);                   // end of shape
            b.align();
            tag(2, b.bytes());
        }

        /**
         * Writes a straight-edge record: edge and straight flags, the bit count minus 2 in 4 bits,
         * the general-line flag, then dx and dy. A 12240-twip edge needs 15 bits, stored as 13.
         */
        private static void edge(Bits b, int dx, int dy) {
            int n = Math.max(2, Math.max(Bits.signedBits(dx), Bits.signedBits(dy)));
            b.bit(1);
            b.bit(1);
            b.ub(n - 2, 4);
            b.bit(1);                     // general line
            b.sb(dx, n);
            b.sb(dy, n);
        }

        /** PlaceObject2 at depth 1, replacing what was there for the later pages. */
        void place(int id, boolean replace) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(replace ? 0x03 : 0x02);
            u16(body, 1);
            u16(body, id);
            tag(26, body.toByteArray());
        }

        /** DoAction: stop. */
        void stop() {
            tag(12, new byte[] { 0x07, 0x00 });
        }

        void writeTo(OutputStream os, int w, int h, int frames) throws IOException {
            Bits head = new Bits();
            head.rect(0, w, 0, h);
            head.align();
            head.u8(0);                   // 1 frame a second (8.8 fixed)
            head.u8(1);
            head.u16(frames);
            byte[] hb = head.bytes();
            byte[] tb = tags.toByteArray();
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            // The length after the signature and version byte counts those first 8 bytes, the
            // header and all tags.
            file.write('F');
            file.write('W');
            file.write('S');
            file.write(8);
            u32(file, 8 + hb.length + tb.length);
            file.write(hb, 0, hb.length);
            file.write(tb, 0, tb.length);
            file.writeTo(os);
            os.flush();
        }

        static void u16(ByteArrayOutputStream o, int v) {
            o.write(v & 0xff);
            o.write((v >>> 8) & 0xff);
        }

        static void u32(ByteArrayOutputStream o, int v) {
            u16(o, v & 0xffff);
            u16(o, v >>> 16);
        }
    }

    /** A bit writer, most significant bit first, as SWF records are packed. */
    private static class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int used;

        /**
         * The smallest width n whose two's-complement range [-2^(n-1), 2^(n-1)-1] holds v, up to
         * 32: 0 and -1 need 1 bit, 1 needs 2, and 12240 needs 15.
         */
        static int signedBits(int v) {
            int n = 1;
            while (n < 32 && (v < -(1 << (n - 1)) || v > (1 << (n - 1)) - 1)) {
                n++;
            }
            return n;
        }

        /**
         * Bits collect in current until 8 are held, and then that byte is written out.
         */
        void bit(int b) {
            current = (current << 1) | (b & 1);
            used++;
            if (used == 8) {
                out.write(current);
                current = 0;
                used = 0;
            }
        }

        void ub(int v, int n) {
            for (int i = n - 1; i >= 0; i--) {
                bit((v >>> i) & 1);
            }
        }

        /**
         * Taking the low n bits of v gives its two's-complement form, so the same writer serves
         * negative values such as -12240.
         */
        void sb(int v, int n) {
            ub(v, n);
        }

        /**
         * Pads the partial byte with zero bits; u8 and u16 call it first so byte fields after bit
         * fields start on a byte boundary.
         */
        void align() {
            while (used != 0) {
                bit(0);
            }
        }

        void u8(int v) {
            align();
            out.write(v & 0xff);
        }

        void u16(int v) {
            align();
            out.write(v & 0xff);
            out.write((v >>> 8) & 0xff);
        }

        void rect(int xmin, int xmax, int ymin, int ymax) {
            // One bit count, the widest of the four values, is used for all four fields and
            // written first in 5 bits.
            int n = Math.max(Math.max(signedBits(xmin), signedBits(xmax)), Math.max(signedBits(ymin), signedBits(ymax)));
            ub(n, 5);
            sb(xmin, n);
            sb(xmax, n);
            sb(ymin, n);
            sb(ymax, n);
        }

        /**
         * Pads the trailing partial byte so the last bits are not lost.
         */
        byte[] bytes() {
            align();
            return out.toByteArray();
        }
    }
}
