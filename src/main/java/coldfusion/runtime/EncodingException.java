package coldfusion.runtime;

/**
 * A character encoding that the JVM does not support.
 */
public class EncodingException extends ExpressionException {

    public String encoding;

    public EncodingException(String encoding) {
        super();
        this.encoding = encoding;
    }
}
