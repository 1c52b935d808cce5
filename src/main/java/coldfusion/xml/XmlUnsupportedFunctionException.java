package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

/**
 * A struct or array function that cannot work on an XML object (its attributes, children or
 * element views).
 */
public class XmlUnsupportedFunctionException extends ExpressionException {
    public String functionName;

    public XmlUnsupportedFunctionException(String functionName) {
        super();
        this.functionName = functionName;
    }
}
