package coldfusion.compiler;

/**
 * A tag that may only appear directly inside another one (cfelse in cfif, cfcatch in cftry,
 * cfargument in cffunction, ...) found elsewhere.
 */
public class InvalidTagNestingException extends ParseException {
    public String tagName;
    public String requiredParent;

    public InvalidTagNestingException(Token tag, String requiredParent) {
        super(tag);
        this.tagName = tag.image;
        this.requiredParent = requiredParent;
    }
}
