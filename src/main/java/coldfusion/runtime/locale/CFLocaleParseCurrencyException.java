package coldfusion.runtime.locale;

import coldfusion.runtime.ExpressionException;

/** A currency format type other than local, international or none (LSCurrencyFormat). */
public class CFLocaleParseCurrencyException extends ExpressionException {
    public String type;

    public CFLocaleParseCurrencyException(String type) {
        this.type = type;
    }

    public String getMessage() {
        return "The currency type " + type + " is not valid; use local, international or none.";
    }
}
