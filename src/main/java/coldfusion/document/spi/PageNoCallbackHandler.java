package coldfusion.document.spi;

/**
 * Told the page numbers of each page before its header and footer are produced.
 */
public interface PageNoCallbackHandler
{
    void setPageNumbers(int currentPageNumber, int totalPageCount, int currentSectionPageNumber, int totalSectionPageCount);
}
