package coldfusion.runtime;

/**
 * ListQualify's elements argument is neither "all" nor "char".
 */
public class ListQualifyElementsException extends ExpressionException {

    public String elements;

    public ListQualifyElementsException(String elements) {
        super();
        this.elements = elements;
    }
}
