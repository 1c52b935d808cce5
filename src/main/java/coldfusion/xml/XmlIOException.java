package coldfusion.xml;

import coldfusion.runtime.ApplicationException;

/**
 * An XML document or style sheet could not be read.
 */
public class XmlIOException extends ApplicationException {
    public String reason;

    public XmlIOException(Throwable cause) {
        super(cause);
        this.reason = cause == null ? "" : String.valueOf(cause.getMessage());
    }
}
