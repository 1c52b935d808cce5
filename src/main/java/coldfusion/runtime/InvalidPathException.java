package coldfusion.runtime;

/**
 * A path (a variable path or a file path) that a function cannot use; it may be null or empty.
 */
public class InvalidPathException extends ExpressionException {

    public String functionName;
    public String path;

    public InvalidPathException(String functionName, String path) {
        super();
        this.functionName = functionName;
        this.path = path;
    }
}
