package coldfusion.document;

import coldfusion.runtime.ApplicationException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The paper of a document: its type (held in upper case), its size in inches, its orientation
 * ("portrait" or "landscape") and its margins. A named type sets the size; CUSTOM leaves it to
 * setPagewidth and setPageheight.
 */
public class DocumentPageLayout {

    public static final String CUSTOM = "CUSTOM";

    // width and height in inches, portrait
    private static final Map SIZES = new HashMap();

    static {
        SIZES.put("LETTER", new double[] {8.5, 11});
        SIZES.put("LEGAL", new double[] {8.5, 14});
        SIZES.put("A4", mm(210, 297));
        SIZES.put("A5", mm(148, 210));
        SIZES.put("B4", mm(250, 353));
        SIZES.put("B5", mm(176, 250));
        SIZES.put("B4-JIS", mm(257, 364));
        SIZES.put("B5-JIS", mm(182, 257));
    }

    private static double[] mm(double width, double height) {
        return new double[] {width / 25.4, height / 25.4};
    }

    private String pagetype = "LETTER";
    private double pagewidth = 8.5;
    private double pageheight = 11;
    private String orientation = "portrait";
    private DocumentMargin margin = new DocumentMargin();

    public String getPagetype() {
        return pagetype;
    }

    /**
     * Letter, legal, A4, A5, B4, B5, B4-JIS, B5-JIS or custom, in any case. Anything else raises
     * IllegalArgumentException.
     */
    public void setPagetype(String pagetype) {
        if (pagetype == null) {
            throw new IllegalArgumentException("null page type");
        }
        String type = pagetype.trim().toUpperCase(Locale.ENGLISH);
        if (type.equals(CUSTOM)) {
            // the size must now be given
            pagewidth = 0;
            pageheight = 0;
        } else {
            double[] size = (double[]) SIZES.get(type);
            if (size == null) {
                throw new IllegalArgumentException(pagetype);
            }
            pagewidth = size[0];
            pageheight = size[1];
        }
        this.pagetype = type;
    }

    public boolean isCustom() {
        return CUSTOM.equals(pagetype);
    }

    /** Inches. */
    public double getPagewidth() {
        return pagewidth;
    }

    public void setPagewidth(double pagewidth) {
        this.pagewidth = pagewidth;
    }

    /** Inches. */
    public double getPageheight() {
        return pageheight;
    }

    public void setPageheight(double pageheight) {
        this.pageheight = pageheight;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public DocumentMargin getMargin() {
        return margin;
    }

    public void setMargin(DocumentMargin margin) {
        this.margin = margin != null ? margin : new DocumentMargin();
    }

    /** A custom page type without both its width and height. */
    public static class MissingPageSizeException extends ApplicationException {

        public MissingPageSizeException() {
            super();
        }
    }
}
