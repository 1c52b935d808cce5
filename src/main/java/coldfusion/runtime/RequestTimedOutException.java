package coldfusion.runtime;

/**
 * The request ran past its time limit; tagName names the tag that found it out.
 */
public class RequestTimedOutException extends NeoException {

    public String tagName;

    public RequestTimedOutException(String tagName) {
        super();
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
