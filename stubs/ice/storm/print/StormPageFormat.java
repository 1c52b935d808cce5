// Stand-in for the ICEbrowser print API (not available from a registry): the paper size, orientation
// and margins of a printed document, in points.
package ice.storm.print;

import ice.util.unit.InchUnit;

public class StormPageFormat implements Cloneable {

    public static final int LETTER = 0;
    public static final int LEGAL = 3;

    public static final int LANDSCAPE = 0;
    public static final int PORTRAIT = 1;

    public static final int TOP = 1;
    public static final int LEFT = 2;
    public static final int BOTTOM = 3;
    public static final int RIGHT = 4;

    /** Margin of each side when none is set: half an inch. */
    public static final double DEFAULT_MARGIN = 36.0;

    // paper size as held in portrait
    private double paperWidth = 612.0;
    private double paperHeight = 792.0;
    private int orientation = PORTRAIT;
    // indexed by side, 1 to 4
    private double[] margins = {0, DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN};

    public StormPageFormat() {
    }

    /** One of the named paper sizes: LETTER (8.5 x 11 in) or LEGAL (8.5 x 14 in). */
    public void setPageSize(int size) {
        switch (size) {
            case LETTER:
                paperWidth = 8.5 * 72;
                paperHeight = 11 * 72;
                break;
            case LEGAL:
                paperWidth = 8.5 * 72;
                paperHeight = 14 * 72;
                break;
            default:
                throw new IllegalArgumentException("Unknown page size: " + size);
        }
    }

    /** A paper of the given width and height, as held in portrait. */
    public void setPageSize(InchUnit width, InchUnit height) {
        if (width.toPoints() <= 0 || height.toPoints() <= 0) {
            throw new IllegalArgumentException("Page size must be positive: " + width + " x " + height);
        }
        paperWidth = width.toPoints();
        paperHeight = height.toPoints();
    }

    public void setOrientation(int orientation) {
        if (orientation != LANDSCAPE && orientation != PORTRAIT) {
            throw new IllegalArgumentException("Unknown orientation: " + orientation);
        }
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    /** Width of the page as printed, in points: the paper's height in landscape. */
    public double getPageWidth() {
        return orientation == LANDSCAPE ? paperHeight : paperWidth;
    }

    /** Height of the page as printed, in points. */
    public double getPageHeight() {
        return orientation == LANDSCAPE ? paperWidth : paperHeight;
    }

    /** Sets the margin of one side (TOP, LEFT, BOTTOM or RIGHT). */
    public void setMargin(InchUnit margin, int side) {
        checkSide(side);
        margins[side] = Math.max(0, margin.toPoints());
    }

    /** The margin of one side, in points. */
    public double getMargin(int side) {
        checkSide(side);
        return margins[side];
    }

    private static void checkSide(int side) {
        if (side < TOP || side > RIGHT) {
            throw new IllegalArgumentException("Unknown side: " + side);
        }
    }

    public Object clone() {
        try {
            StormPageFormat copy = (StormPageFormat) super.clone();
            copy.margins = margins.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }
}
