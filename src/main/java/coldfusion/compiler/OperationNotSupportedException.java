package coldfusion.compiler;

/**
 * An operator applied where it cannot work, such as ++ or -- on a reference that is not a leaf
 * variable.
 */
public class OperationNotSupportedException extends ParseException {
    public OperationNotSupportedException(Token t) {
        super(t);
    }
}
