package coldfusion.runtime;

/**
 * A value given to a date function that is not a date.
 */
public class IllegalDateArgumentException extends ExpressionException {

    public String value;

    public IllegalDateArgumentException() {
        super();
        this.value = "";
    }

    public IllegalDateArgumentException(Object value) {
        super();
        this.value = value == null ? "" : value.toString();
    }
}
