package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

/**
 * An XML function was given a value of a type it does not take; expectedTypes lists those it does.
 */
public class XmlUnsupportedArgumentException extends ExpressionException {
    public String functionName;
    public String expectedTypes;

    public XmlUnsupportedArgumentException(String functionName, String expectedTypes) {
        super();
        this.functionName = functionName;
        this.expectedTypes = expectedTypes;
    }
}
