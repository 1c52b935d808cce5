package coldfusion.document;

import coldfusion.runtime.LocalScope;

/**
 * The CFDOCUMENT scope: the page numbers a header or footer is printed with. It lives in the
 * page's built-in scopes under "CFDOCUMENT".
 */
public class DocumentScope extends LocalScope {

    public static final String CURRENTPAGENUMBER = "CURRENTPAGENUMBER";
    public static final String TOTALPAGECOUNT = "TOTALPAGECOUNT";
    public static final String CURRENTSECTIONPAGENUMBER = "CURRENTSECTIONPAGENUMBER";
    public static final String TOTALSECTIONPAGECOUNT = "TOTALSECTIONPAGECOUNT";

    public DocumentScope() {
        super();
    }

    /** Sets the four page numbers. */
    public void setPageNumbers(int currentPageNumber, int totalPageCount, int currentSectionPageNumber, int totalSectionPageCount) {
        put(CURRENTPAGENUMBER, Integer.valueOf(currentPageNumber));
        put(TOTALPAGECOUNT, Integer.valueOf(totalPageCount));
        put(CURRENTSECTIONPAGENUMBER, Integer.valueOf(currentSectionPageNumber));
        put(TOTALSECTIONPAGECOUNT, Integer.valueOf(totalSectionPageCount));
    }
}
