package coldfusion.compiler;

/**
 * An end tag with no open start tag of the same name before it.
 */
public class UnmatchedEndTagException extends ParseException {
    public String tagName;

    public UnmatchedEndTagException(Token tagName) {
        super(tagName);
        this.tagName = tagName.image;
    }
}
