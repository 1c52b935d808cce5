package coldfusion.document;

import coldfusion.document.spi.PageNoCallbackHandler;

/**
 * Puts the numbers of the page being printed in the CFDOCUMENT scope, where the body of a
 * cfdocumentitem evaluated at print time reads them.
 */
public class DefaultPageNoCallbackHandler implements PageNoCallbackHandler {

    private final DocumentScope scope;

    public DefaultPageNoCallbackHandler(DocumentScope scope) {
        this.scope = scope;
    }

    public void setPageNumbers(int currentPageNumber, int totalPageCount, int currentSectionPageNumber, int totalSectionPageCount) {
        scope.setPageNumbers(currentPageNumber, totalPageCount, currentSectionPageNumber, totalSectionPageCount);
    }

    public DocumentScope getScope() {
        return scope;
    }
}
