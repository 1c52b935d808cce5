package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

/**
 * The value of attribute attrName of tag tagName cannot be used; detail says why.
 */
public class IllegalAttributeValueException extends TagValidationException {

    public String tagName;
    public String attrName;
    public String detail;

    public IllegalAttributeValueException(String tagName, String attrName, String detail) {
        this.tagName = tagName;
        this.attrName = attrName;
        this.detail = detail == null ? "" : detail;
    }
}
