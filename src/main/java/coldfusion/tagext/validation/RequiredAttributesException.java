package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

/**
 * A tag lacks attributes it requires. attrNames lists them, separated by commas.
 */
public class RequiredAttributesException extends TagValidationException {

    public String tagName;
    public String attrNames;

    public RequiredAttributesException(String tagName, String attrNames) {
        this.tagName = tagName;
        this.attrNames = attrNames;
    }
}
