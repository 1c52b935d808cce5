package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

/**
 * A tag that must sit inside another tag was used outside it.
 */
public class ParentTagNotFoundException extends ApplicationException {

    /** The tag (or tags, as "A OR B") the child must be nested in. */
    public String parentTag;
    /** The child tag. */
    public String childTag;

    public ParentTagNotFoundException(String parentTag, String childTag) {
        super();
        this.parentTag = parentTag;
        this.childTag = childTag;
    }

    public String getMessage() {
        return "Context validation error for tag " + childTag + ": the tag must be nested inside a "
                + parentTag + " tag.";
    }
}
