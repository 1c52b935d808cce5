package coldfusion.runtime.locale;

import coldfusion.runtime.ExpressionException;

/** A locale name that names no locale the server knows. */
public class CFLocaleMgrException extends ExpressionException {
    public String locale;

    public CFLocaleMgrException(String locale) {
        this.locale = locale;
    }

    public String getMessage() {
        return "The locale " + locale + " is not supported.";
    }
}
