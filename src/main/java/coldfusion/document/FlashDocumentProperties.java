/*
 * Turns a page layout given in pixels into a portrait StormPageFormat measured in inches,
 * converting at 72 pixels per inch. A margin side is set only when its value is not -1. Each
 * instance lazily creates one FlashWriter over the stream it was given and returns that same
 * writer on every later call. It also reports its format name and whether search is enabled.
 */
package coldfusion.document;

import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentWriter;

import ice.storm.print.StormPageFormat;
import ice.util.unit.InchUnit;

import java.io.OutputStream;

/**
 * Page setup of the Flash output of a presentation slide. The slide's size and margins are in
 * pixels (a slide is 720 by 540). FlashWriter writes the movie.
 */
public class FlashDocumentProperties extends DocumentProperties {

    public static final String FORMAT = "flash";

    /**
     * One pixel is treated as one point, so a 720 by 540 slide comes out as 10 by 7.5 inches.
     */
    private static final double PIXELS_PER_INCH = 72.0;

    private final OutputStream out;
    private final boolean searchEnabled;
    private FlashWriter writer;

    public FlashDocumentProperties(DocumentPageLayout pageLayout, OutputStream out, boolean searchEnabled) {
        super(pageLayout);
        this.out = out;
        this.searchEnabled = searchEnabled;
    }

    /** The page is the slide: its size and margins are taken as pixels. */
    protected void setupPageFormat() {
        DocumentPageLayout layout = getPageLayout();
        pageFormat = new StormPageFormat();
        pageFormat.setPageSize(new InchUnit(layout.getPagewidth() / PIXELS_PER_INCH), new InchUnit(layout.getPageheight() / PIXELS_PER_INCH));
        pageFormat.setOrientation(StormPageFormat.PORTRAIT);
        DocumentMargin margin = layout.getMargin();
        // A value of -1 means no margin was given, so that side keeps whatever the fresh page
        // format holds.
        if (margin.getTop() != -1) {
            pageFormat.setMargin(new InchUnit(margin.getTop() / PIXELS_PER_INCH), StormPageFormat.TOP);
        }
        if (margin.getBottom() != -1) {
            pageFormat.setMargin(new InchUnit(margin.getBottom() / PIXELS_PER_INCH), StormPageFormat.BOTTOM);
        }
        if (margin.getLeft() != -1) {
            pageFormat.setMargin(new InchUnit(margin.getLeft() / PIXELS_PER_INCH), StormPageFormat.LEFT);
        }
        if (margin.getRight() != -1) {
            pageFormat.setMargin(new InchUnit(margin.getRight() / PIXELS_PER_INCH), StormPageFormat.RIGHT);
        }
    }

    public String getFormat() {
        return FORMAT;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two writers over the same output
     * stream.
     */
    public synchronized DocumentWriter getWriter() {
        if (writer == null) {
            writer = new FlashWriter(out, getFormat());
        }
        return writer;
    }
}
