package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

/**
 * The tag needs the attribute attrName for what it was asked to do.
 */
public class MissingAttributeException extends TagValidationException {

    public String attrName;

    public MissingAttributeException(String attrName) {
        this.attrName = attrName;
    }
}
