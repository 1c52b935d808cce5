package coldfusion.compiler;

/**
 * The page names an encoding (cfprocessingdirective pageencoding) other than the one it was read
 * with. The translator reads the page again with desiredEncoding unless the reader's encoding was
 * fixed explicitly.
 */
public class ConflictingEncodingSpecificationException extends ParseException {
    public String desiredEncoding;
    public String inputEncoding;

    public ConflictingEncodingSpecificationException(String desiredEncoding, String inputEncoding) {
        super();
        this.desiredEncoding = desiredEncoding;
        this.inputEncoding = inputEncoding;
    }
}
