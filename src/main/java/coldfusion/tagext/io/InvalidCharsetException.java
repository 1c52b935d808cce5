package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;

/**
 * A CHARSET attribute names a character set the JVM does not know.
 */
public class InvalidCharsetException extends ApplicationException {

    public String charset;

    public InvalidCharsetException(String charset) {
        super();
        this.charset = charset;
    }

    public String getMessage() {
        return "The charset " + charset + " is not supported.";
    }
}
