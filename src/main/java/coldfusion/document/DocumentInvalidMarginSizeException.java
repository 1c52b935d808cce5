/*
 * Raised when margins exceed the page; copies the failed margin check's margins and page side text
 * into its own fields.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * Margins that together are larger than the page.
 */
public class DocumentInvalidMarginSizeException extends ApplicationException {

    public String margins;
    public String pagesize;

    public DocumentInvalidMarginSizeException(DocumentMargin.InvalidMarginException cause) {
        // Keeps the margin check's exception as the cause.
        super(cause);
        this.margins = cause.margins;
        this.pagesize = cause.pagesize;
    }
}
