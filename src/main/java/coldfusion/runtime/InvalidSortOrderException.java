package coldfusion.runtime;

/**
 * A sort order other than "asc" or "desc".
 */
public class InvalidSortOrderException extends ExpressionException {

    public String sortOrder;

    public InvalidSortOrderException(String sortOrder) {
        super();
        this.sortOrder = sortOrder;
    }
}
