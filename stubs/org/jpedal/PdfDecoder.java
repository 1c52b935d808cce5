// Stand-in for the JPedal PDF decoder API (its modified build is not available from a registry): opens, renders (as images) and prints PDF documents, with PDFBox.
package org.jpedal;

import org.jpedal.constants.PDFflags;
import org.jpedal.exception.PdfException;
import org.jpedal.io.ObjectStore;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.print.attribute.standard.PageRanges;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.DefaultResourceCache;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.annotation.AnnotationFilter;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Print settings: page scaling mode 0 prints at actual size, 1 fits the page to the printable
 * area, 2 only shrinks pages that are too large; page mode bit 1 prints odd pages only, bit 2
 * even pages only, bit 4 in reverse order.
 */
public class PdfDecoder implements Pageable {

    private static final Logger LOG = Logger.getLogger(PdfDecoder.class.getName());
    private static boolean debugPrint;

    public boolean showAnnotations = true;

    private byte[] bytes;
    private File file;
    private PDDocument doc;
    private boolean encrypted;
    private AccessPermission access;
    private int passwordFlag;
    private boolean hires = true;
    private final ObjectStore store = new ObjectStore();

    private PageFormat pageFormat = new PageFormat();
    private PageRanges printRange;
    private boolean autoRotateAndCenter;
    private int scalingMode;
    private int pageMode;
    private boolean usePdfPaperSize;
    private boolean showImageableArea;

    public PdfDecoder(boolean render) {
    }

    public static void setDebugPrint(boolean debug) {
        debugPrint = debug;
    }

    public void useHiResScreenDisplay(boolean hires) {
        this.hires = hires;
    }

    /** Mode 0 renders page images only, which is all this decoder does. */
    public void setExtractionMode(int mode) {
        // Only mode 0 is accepted in this stub, so any other mode throws IllegalArgumentException
        // and no text or image extraction is set up, unlike JPedal, whose extraction modes also
        // cover extracting text and images.
        if (mode != 0) {
            throw new IllegalArgumentException("Only page rendering (mode 0) is supported");
        }
    }

    public void openPdfArray(byte[] data) throws PdfException {
        this.bytes = data;
        this.file = null;
        open("");
    }

    public void openPdfFile(String path) throws PdfException {
        this.file = new File(path);
        this.bytes = null;
        open("");
    }

    /** Opens the document again with the password. */
    public void setEncryptionPassword(String password) throws PdfException {
        open(password);
    }

    private void open(String password) throws PdfException {
        closePdfFile();
        try {
            doc = bytes != null ? PDDocument.load(bytes, password)
                    : PDDocument.load(file, password, MemoryUsageSetting.setupMainMemoryOnly());
            encrypted = doc.isEncrypted();
            access = doc.getCurrentAccessPermission();
            passwordFlag = !encrypted ? 0 : (access.isOwnerPermission() ? 2 : 1);
        } catch (InvalidPasswordException e) {
            doc = null;
            encrypted = true;
            access = null;
            passwordFlag = 0;
        } catch (IOException e) {
            throw new PdfException("The PDF could not be opened: " + e.getMessage(), e);
        }
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /** Whether the document could be opened (with the password given, if any). */
    public boolean isFileViewable() {
        return doc != null;
    }

    public boolean isExtractionAllowed() {
        return doc != null && (access.isOwnerPermission() || access.canExtractContent());
    }

    public int getPageCount() {
        return doc == null ? 0 : doc.getNumberOfPages();
    }

    public int getPDFflag(Integer flag) {
        if (PDFflags.VALID_PASSWORD_SUPPLIED.equals(flag)) {
            return passwordFlag;
        }
        if (PDFflags.USER_ACCESS_PERMISSIONS.equals(flag)) {
            return encrypted && doc != null ? doc.getEncryption().getPermissions() : -1;
        }
        throw new IllegalArgumentException("Unknown flag " + flag);
    }

    /** The 1-based page at 72 dpi on white. */
    public BufferedImage getPageAsImage(int page) throws PdfException {
        return render(page, ImageType.RGB);
    }

    /** The 1-based page at 72 dpi on a transparent background. */
    public BufferedImage getPageAsTransparentImage(int page) throws PdfException {
        return render(page, ImageType.ARGB);
    }

    private BufferedImage render(int page, ImageType type) throws PdfException {
        if (doc == null) {
            throw new PdfException("No document is open, or its password was not given");
        }
        try {
            return renderer().renderImage(page - 1, 1f, type);
        } catch (IOException e) {
            throw new PdfException("Page " + page + " could not be rendered: " + e.getMessage(), e);
        } catch (IndexOutOfBoundsException e) {
            throw new PdfException("There is no page " + page, e);
        }
    }

    private PDFRenderer renderer() {
        PDFRenderer r = new PDFRenderer(doc);
        r.setSubsamplingAllowed(!hires);
        if (hires) {
            RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            r.setRenderingHints(hints);
        }
        if (!showAnnotations) {
            r.setAnnotationsFilter(new AnnotationFilter() {
                public boolean accept(PDAnnotation annotation) {
                    return false;
                }
            });
        }
        return r;
    }

    public ObjectStore getObjectStore() {
        return store;
    }

    /** Drops the fonts and images cached while rendering. */
    public void flushObjectValues(boolean reinit) {
        if (doc != null) {
            doc.setResourceCache(new DefaultResourceCache());
        }
    }

    public void closePdfFile() {
        if (doc != null) {
            try {
                doc.close();
            } catch (IOException e) {
                // read into memory; nothing is left to release
            }
            doc = null;
        }
    }

    // ---- printing

    public void setPageFormat(PageFormat format) {
        this.pageFormat = format;
    }

    /** The 1-based pages to print; all when null. */
    public void setPagePrintRange(PageRanges range) {
        this.printRange = range;
    }

    public void setPrintAutoRotateAndCenter(boolean on) {
        this.autoRotateAndCenter = on;
    }

    public void setPrintPageScalingMode(int mode) {
        this.scalingMode = mode;
    }

    public void setPrintPageMode(int mode) {
        this.pageMode = mode;
    }

    public void setUsePDFPaperSize(boolean use) {
        this.usePdfPaperSize = use;
    }

    /** Draws the border of the printable area on each printed page. */
    public void showImageableArea() {
        this.showImageableArea = true;
    }

    // 0-based indexes of the pages to print, in order
    private List<Integer> printPages() {
        List<Integer> pages = new ArrayList<Integer>();
        for (int p = 1; p <= getPageCount(); p++) {
            if ((printRange == null || printRange.contains(p))
                    && ((pageMode & 1) == 0 || p % 2 == 1) && ((pageMode & 2) == 0 || p % 2 == 0)) {
                pages.add(p - 1);
            }
        }
        if ((pageMode & 4) != 0) {
            Collections.reverse(pages);
        }
        return pages;
    }

    public int getNumberOfPages() {
        return printPages().size();
    }

    public PageFormat getPageFormat(int index) {
        PDRectangle media = doc.getPage(printPages().get(index)).getMediaBox();
        boolean landscape = media.getWidth() > media.getHeight();
        PageFormat pf = (PageFormat) pageFormat.clone();
        if (usePdfPaperSize) {
            Paper paper = new Paper();
            double w = landscape && autoRotateAndCenter ? media.getHeight() : media.getWidth();
            double h = landscape && autoRotateAndCenter ? media.getWidth() : media.getHeight();
            paper.setSize(w, h);
            paper.setImageableArea(0, 0, w, h);
            pf.setPaper(paper);
        }
        if (autoRotateAndCenter) {
            pf.setOrientation(landscape ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
        }
        return pf;
    }

    public Printable getPrintable(int index) {
        final int page = printPages().get(index);
        Scaling scaling = scalingMode == 1 ? Scaling.SCALE_TO_FIT : (scalingMode == 2 ? Scaling.SHRINK_TO_FIT : Scaling.ACTUAL_SIZE);
        final Printable printable = new PDFPrintable(doc, scaling, showImageableArea, 0, autoRotateAndCenter, renderer());
        return new Printable() {
            public int print(java.awt.Graphics g, PageFormat format, int ignored) throws PrinterException {
                if (debugPrint) {
                    LOG.info("printing page " + (page + 1) + " on " + format.getImageableWidth() + "x" + format.getImageableHeight());
                }
                return printable.print(g, format, page);
            }
        };
    }
}
