/*
 * Signals a tag attribute whose value the tag cannot use. It keeps the tag, attribute and value in
 * public fields and builds its message from them.
 */
package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

/**
 * An attribute of a tag holds a value the tag cannot use.
 */
public class InvalidTagAttributeException extends ApplicationException {

    public String tagName;
    public String attributeName;
    public String attributeValue;

    public InvalidTagAttributeException(String tagName, String attributeName, String attributeValue) {
        super();
        this.tagName = tagName;
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
    }

    public String getMessage() {
        // A null attribute name leaves the name blank in the message.
        return "Attribute validation error for tag " + tagName + ": the value of the "
                + (attributeName == null ? "" : attributeName.toUpperCase()) + " attribute, "
                + attributeValue + ", is invalid.";
    }
}
