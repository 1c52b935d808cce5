package coldfusion.compiler.validation;

/**
 * An attribute (attributecollection, say) was given to a tag that no tag library describes, so
 * it cannot be checked or applied.
 */
public class TagAttributeInvalidExcpetion extends TagValidationException {

    public String tagName;
    public String attrName;

    public TagAttributeInvalidExcpetion(String tagName, String attrName) {
        this.tagName = tagName;
        this.attrName = attrName;
    }
}
