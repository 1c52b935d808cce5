package coldfusion.print;

/**
 * The PDF-only cfprint settings that are not Java print attributes: how pages are scaled to the
 * paper, which pages of the range print and in what order, and whether the PDF's own page size and
 * orientation are followed.
 * <p>
 * getPageScaling gives 0 (actual size), 1 (fit to the printable area) or 2 (only shrink pages that
 * are too large); getPageMode gives the bits 1 (odd pages only), 2 (even pages only) and 4 (reverse
 * order).
 */
public class PrintPDFAttributes {

    public static final int SCALING_NONE = 0;
    public static final int SCALING_FIT = 1;
    public static final int SCALING_SHRINK = 2;

    public static final int PAGES_ODD = 1;
    public static final int PAGES_EVEN = 2;
    public static final int PAGES_REVERSE = 4;

    private static final String[] SCALING_NAMES = { "none", "fit", "shrink" };
    private static final String[] SUBSET_NAMES = { "all", "odd", "even" };

    private boolean autoRotateAndCenter = true;
    private boolean usePdfPageSize = true;
    private boolean reversePages = false;
    private int pageScaling = SCALING_SHRINK;
    private String pageSubset = "all";

    public PrintPDFAttributes() {
    }

    public boolean isAutoRotateAndCenter() {
        return autoRotateAndCenter;
    }

    public void setAutoRotateAndCenter(boolean autoRotateAndCenter) {
        this.autoRotateAndCenter = autoRotateAndCenter;
    }

    public boolean isUsePdfPageSize() {
        return usePdfPageSize;
    }

    public void setUsePdfPageSize(boolean usePdfPageSize) {
        this.usePdfPageSize = usePdfPageSize;
    }

    public boolean isReversePages() {
        return reversePages;
    }

    public void setReversePages(boolean reversePages) {
        this.reversePages = reversePages;
    }

    /** 0 actual size, 1 fit, 2 shrink only. */
    public int getPageScaling() {
        return pageScaling;
    }

    /**
     * Sets the scaling by name (none, fit or shrink, in any case); false, leaving it unchanged, for
     * any other value.
     */
    public boolean setPageScaling(String value) {
        int i = indexOf(SCALING_NAMES, value);
        if (i < 0) {
            return false;
        }
        pageScaling = i;
        return true;
    }

    public String getPageScalingValues() {
        return list(SCALING_NAMES);
    }

    /** all, odd or even. */
    public String getPageSubset() {
        return pageSubset;
    }

    /**
     * Sets the subset by name (all, odd or even, in any case); false, leaving it unchanged, for any
     * other value.
     */
    public boolean setPageSubset(String value) {
        int i = indexOf(SUBSET_NAMES, value);
        if (i < 0) {
            return false;
        }
        pageSubset = SUBSET_NAMES[i];
        return true;
    }

    public String getPageSubsetValues() {
        return list(SUBSET_NAMES);
    }

    public boolean isOddPagesOnly() {
        return "odd".equals(pageSubset);
    }

    public boolean isEvenPagesOnly() {
        return "even".equals(pageSubset);
    }

    /** The bits 1 odd pages only, 2 even pages only, 4 reverse order. */
    public int getPageMode() {
        int mode = 0;
        if (isOddPagesOnly()) {
            mode |= PAGES_ODD;
        } else if (isEvenPagesOnly()) {
            mode |= PAGES_EVEN;
        }
        if (reversePages) {
            mode |= PAGES_REVERSE;
        }
        return mode;
    }

    private static int indexOf(String[] names, String value) {
        if (value == null) {
            return -1;
        }
        String v = value.trim();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(v)) {
                return i;
            }
        }
        return -1;
    }

    private static String list(String[] names) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(names[i]);
        }
        return sb.toString();
    }
}
