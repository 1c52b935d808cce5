package coldfusion.document.spi;

/**
 * The HTML printed in the header or footer band of a page.
 */
public interface HeaderFooterContentProvider
{
    /**
     * The content for one page. Page numbers start at 1; the section numbers count within the
     * section the page belongs to.
     */
    String getContent(int currentPageNumber, int totalPageCount, int currentSectionPageNumber, int totalSectionPageCount) throws Exception;
}
