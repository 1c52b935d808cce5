/*
 * Builds and throws the errors of the cfexchange tags, each an ExchangeTagException whose text
 * names the attribute, struct key, filter, action or connection at fault. Most helpers take the
 * page-facing names and only format the text. throwExchangeOperationException is different: it
 * wraps any other failure of a server call with the action name, and it rethrows an
 * ExchangeTagException as it is.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.runtime.ApplicationException;

/**
 * The errors of the cfexchange tags. Each throwX method throws at once; they return nothing.
 */
public class ExchangeExceptions {

    /**
     * Private so no instances are made; every helper is static.
     */
    private ExchangeExceptions() {
    }

    public static void throwEmptyAttributeValueException(String attribName) {
        throw new ExchangeTagException("The value of " + attribName + " must not be empty.");
    }

    public static void throwInvalidStringValueException(String attribName) {
        throw new ExchangeTagException("The value of " + attribName + " must be a string.");
    }

    public static void throwNonPositiveValueException(String attribName) {
        throw new ExchangeTagException("The value of " + attribName + " must be a positive number.");
    }

    public static void throwInvalidMailingAddressType(String attribName) {
        throw new ExchangeTagException("The value of " + attribName + " must be Home, Business or Other.");
    }

    public static void throwInvalidStructValueException(String attribName) {
        throw new ExchangeTagException("The value of " + attribName + " must be a non-empty struct.");
    }

    public static void throwInvalidAttributeValueException(String attribName) {
        throw new ExchangeTagException("The value of " + attribName + " is not valid.");
    }

    public static void throwInvalidFilterAttributeKeyException(String attribName, String tagName) {
        throw new ExchangeTagException(attribName + " is not a valid filter name for " + tagName + ".");
    }

    public static void throwInvalidStructKeyException(String key, String attribName, String tagName) {
        throw new ExchangeTagException(key + " is not a valid key of the " + attribName + " struct of " + tagName + ".");
    }

    public static void throwInvalidActionException(String action, String tagName) {
        throw new ExchangeTagException(action + " is not a valid action of " + tagName + ".");
    }

    public static void throwInvalidConnectionException(String connection) {
        throw new ExchangeTagException("There is no open Exchange connection named " + connection + ".");
    }

    /** A failure of the Exchange server or of the way to it; the cause is kept. */
    public static void throwExchangeOperationException(String action, Throwable cause) {
        // An error of this tag family, such as a bad attribute found during the call, is passed on
        // unchanged so its text is not wrapped a second time.
        if (cause instanceof ExchangeTagException) {
            throw (ExchangeTagException) cause;
        }
        // A cause with a null or empty message falls back to its toString; a NullPointerException
        // with no message gives "Could not perform the Exchange operation get:
        // java.lang.NullPointerException".
        String msg = cause.getMessage();
        ExchangeTagException e = new ExchangeTagException("Could not perform the Exchange operation " + action + ": "
                + (msg == null || msg.length() == 0 ? cause.toString() : msg));
        // The cause is recorded both as the ApplicationException root cause and as the standard
        // Java cause, so either kind of lookup finds it.
        e.setRootCause(cause);
        e.initCause(cause);
        throw e;
    }

    /** The one exception type of the cfexchange tags; the text says what was wrong. */
    public static class ExchangeTagException extends ApplicationException {
        /**
         * Public and set only by the constructor; getMessage returns it in place of any message
         * the superclass holds.
         */
        public String reason;

        public ExchangeTagException(String reason) {
            this.reason = reason;
        }

        public String getMessage() {
            return reason;
        }
    }
}
