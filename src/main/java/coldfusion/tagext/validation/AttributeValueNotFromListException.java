package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

/**
 * The value of attribute attrName of tag tagName is not one of those the attribute accepts
 * (validValues, a comma-separated list).
 */
public class AttributeValueNotFromListException extends TagValidationException {

    public String tagName;
    public String attrName;
    public String value;
    public String validValues;

    public AttributeValueNotFromListException(String tagName, String attrName, String value, String validValues) {
        this.tagName = tagName;
        this.attrName = attrName;
        this.value = value;
        this.validValues = validValues;
    }
}
