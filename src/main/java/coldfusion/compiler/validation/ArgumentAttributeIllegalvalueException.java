package coldfusion.compiler.validation;

/**
 * The attributecollection of a tag is not a structure.
 */
public class ArgumentAttributeIllegalvalueException extends TagValidationException {

    public String tagName;

    public ArgumentAttributeIllegalvalueException(String tagName) {
        this.tagName = tagName;
    }
}
