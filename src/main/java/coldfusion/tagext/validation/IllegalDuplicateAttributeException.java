package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

/**
 * A value was given twice to tag tagName: as attribute attrName and in another way (the body,
 * say). detail may say more.
 */
public class IllegalDuplicateAttributeException extends TagValidationException {

    public String tagName;
    public String attrName;
    public String detail;

    public IllegalDuplicateAttributeException(String tagName, String attrName, String detail) {
        this.tagName = tagName;
        this.attrName = attrName;
        this.detail = detail == null ? "" : detail;
    }
}
