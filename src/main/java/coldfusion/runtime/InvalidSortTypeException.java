package coldfusion.runtime;

/**
 * A sort type other than "numeric", "text" or "textnocase".
 */
public class InvalidSortTypeException extends ExpressionException {

    public String sortType;

    public InvalidSortTypeException(String sortType) {
        super();
        this.sortType = sortType;
    }
}
