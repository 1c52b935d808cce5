package coldfusion.runtime;

/**
 * ValueList of something that is not a query column; message is the text already formatted for
 * it.
 */
public class ValueListExpressionException extends ExpressionException {

    public String queryColumn;
    private final String message;

    public ValueListExpressionException(String queryColumn, String message) {
        super();
        this.queryColumn = queryColumn;
        this.message = message;
    }

    public String getMessage() {
        return message != null ? message : super.getMessage();
    }
}
