package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

/**
 * A value that cannot be stored in an XML object under key: reason says what the key takes.
 */
public class XmlAssignmentException extends ExpressionException {
    public String key;
    public String reason;

    public XmlAssignmentException(String key, String reason) {
        super();
        this.key = key;
        this.reason = reason;
    }
}
