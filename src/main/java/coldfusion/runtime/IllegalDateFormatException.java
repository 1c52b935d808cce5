package coldfusion.runtime;

/**
 * A string that cannot be parsed as a date or time.
 */
public class IllegalDateFormatException extends ExpressionException {

    public String date;

    public IllegalDateFormatException() {
        super();
        this.date = "";
    }

    public IllegalDateFormatException(String date) {
        super();
        this.date = date;
    }
}
