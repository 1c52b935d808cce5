package coldfusion.runtime;

/**
 * QuotedValueList of something that is not a query column; message is the text already
 * formatted for it.
 */
public class QuotedValueListExpressionException extends ValueListExpressionException {

    public QuotedValueListExpressionException(String queryColumn, String message) {
        super(queryColumn, message);
    }
}
