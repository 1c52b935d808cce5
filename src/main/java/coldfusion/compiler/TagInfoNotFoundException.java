package coldfusion.compiler;

/**
 * A tag whose namespace is known but that no registered tag library describes.
 */
public class TagInfoNotFoundException extends ParseException {
    public String tagName;

    public TagInfoNotFoundException(String tagName) {
        this.tagName = tagName;
    }

    public TagInfoNotFoundException(String tagName, Token t) {
        super(t);
        this.tagName = tagName;
    }
}
