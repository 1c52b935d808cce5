package coldfusion.runtime;

/**
 * JavaCast to a type it does not know, or of a value that does not convert to it.
 */
public class JavaCastException extends ExpressionException {

    public String type;

    public JavaCastException(String type) {
        super();
        this.type = type;
    }
}
