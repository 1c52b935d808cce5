package coldfusion.runtime.locale;

import coldfusion.runtime.ExpressionException;

/** A string that is not a currency amount in the locale (LSParseCurrency). */
public class CFLocaleCurrencyFormatException extends ExpressionException {
    public String value;
    public String locale;

    public CFLocaleCurrencyFormatException(String value, String locale) {
        this.value = value;
        this.locale = locale;
    }

    public String getMessage() {
        return "The value '" + value + "' is not a valid currency amount for the locale " + locale + ".";
    }
}
